/*
 * Relayed counterpart of the NV key stage. Variants 1 to 4 wrap their inner request with
 * toDataPacket and set relay, so their results are reported under the partner id. The int
 * constructor gives variants 1 to 3 outer command 3329 for module 93 around an inner 2560 read.
 * Any other value sends a local, unwrapped 2305 query with key 5. The short constructor sets up
 * either the relayed reload or a direct 2563 request. buildRequest queues one packet and stores it
 * in pendingPackets under stageName. onResponse parses the reply by variant, updates that packet,
 * sets done on success in every branch but the default, and notifies listenerManager.
 */
package app.mmi.command;

import app.mmi3.MmiManager;
import bytes.ByteUtil;
import lorvevel.listeners.AncLogHelper;
import device.DeviceRole2;
import packet2.CommandPacket;
import packet2.PacketStatus;
import packet.DataPacket;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class MmiStageRelayRequest extends BaseStage {
    /**
     * Key sent by variants 1, 2, 4 and the default branch; variants 0 and 3 send constants of
     * their own.
     */
    public short nvKeyId;
    public final int variant;

    @Override
    public void buildRequest() {
        CommandPacket cmdPacket;
        byte[] nvKeyBytes;
        ConcurrentLinkedQueue queue;
        Map curStagePackets;
        DataPacket dataPacket;
        switch (variant) {
            // Relayed reload: the key goes under sendCommandId, which the short constructor sets
            // to 2569, and the wrapped packet is queued.
            case 4:
                curStagePackets = pendingPackets;
                queue = requestQueue;
                nvKeyBytes = ByteUtil.shortToBytes(nvKeyId);
                cmdPacket = new CommandPacket((byte) 90, sendCommandId, nvKeyBytes);
                dataPacket = toDataPacket(cmdPacket);
                queue.offer(dataPacket);
                curStagePackets.put(stageName, dataPacket);
                break;
            case 3:
                curStagePackets = pendingPackets;
                queue = requestQueue;
                // Uses the constant -3350 rather than nvKeyId; the int constructor gives variant 3
                // the same key.
                nvKeyBytes = ByteUtil.shortToBytes((short) -3350);
                // payload: NV key id followed by the read length
                byte[] getLen = ByteUtil.shortToBytes((short) 100);
                byte[] payload = new byte[nvKeyBytes.length + getLen.length];
                System.arraycopy(nvKeyBytes, 0, payload, 0, nvKeyBytes.length);
                System.arraycopy(getLen, 0, payload, nvKeyBytes.length, getLen.length);
                // The inner command stays 2560 even though commandId is 3329; onResponse matches
                // groupKey against 2560 for these replies.
                cmdPacket = new CommandPacket((byte) 90, 2560, payload);
                dataPacket = toDataPacket(cmdPacket);
                queue.offer(dataPacket);
                curStagePackets.put(stageName, dataPacket);
                break;
            case 2:
                curStagePackets = pendingPackets;
                queue = requestQueue;
                // Variant 2 reads nvKeyId, which the int constructor sets to -3581, and its reply
                // is parsed as a user name.
                nvKeyBytes = ByteUtil.shortToBytes(nvKeyId);
                getLen = ByteUtil.shortToBytes((short) 100);
                payload = new byte[nvKeyBytes.length + getLen.length];
                System.arraycopy(nvKeyBytes, 0, payload, 0, nvKeyBytes.length);
                System.arraycopy(getLen, 0, payload, nvKeyBytes.length, getLen.length);
                cmdPacket = new CommandPacket((byte) 90, 2560, payload);
                dataPacket = toDataPacket(cmdPacket);
                queue.offer(dataPacket);
                curStagePackets.put(stageName, dataPacket);
                break;
            case 1:
                curStagePackets = pendingPackets;
                queue = requestQueue;
                // Variant 1 reads nvKeyId -3582, and its reply is parsed as the default name.
                nvKeyBytes = ByteUtil.shortToBytes(nvKeyId);
                getLen = ByteUtil.shortToBytes((short) 100);
                payload = new byte[nvKeyBytes.length + getLen.length];
                System.arraycopy(nvKeyBytes, 0, payload, 0, nvKeyBytes.length);
                System.arraycopy(getLen, 0, payload, nvKeyBytes.length, getLen.length);
                cmdPacket = new CommandPacket((byte) 90, 2560, payload);
                dataPacket = toDataPacket(cmdPacket);
                queue.offer(dataPacket);
                curStagePackets.put(stageName, dataPacket);
                break;
            case 0:
                curStagePackets = pendingPackets;
                queue = requestQueue;
                // Key 5 is fixed here and goes unwrapped under commandId, which the int
                // constructor sets to 2305.
                nvKeyBytes = ByteUtil.shortToBytes((short) 5);
                cmdPacket = new CommandPacket((byte) 90, commandId, nvKeyBytes);
                queue.offer(cmdPacket);
                curStagePackets.put(stageName, cmdPacket);
                break;
            default:
                curStagePackets = pendingPackets;
                queue = requestQueue;
                nvKeyBytes = ByteUtil.shortToBytes(nvKeyId);
                // Sent unwrapped, unlike the matching branch in MmiStageNvRequest;
                // short-constructor variant 5 sets commandId to the same 2563.
                cmdPacket = new CommandPacket((byte) 90, 2563, null);
                cmdPacket.setPayload(nvKeyBytes);
                queue.offer(cmdPacket);
                curStagePackets.put(stageName, cmdPacket);
                break;
        }
    }

    @Override
    public void onResponse(int groupKey, byte[] data, byte status, int result) {
        short dataLength;
        CommandPacket curPkt;
        switch (variant) {
            case 4:
                logger.d(stageName, AncLogHelper.appendStringsAndInt(new StringBuilder("MmiStageReloadNv "), relay ? "Relay" : "", " resp status: ", status));
                CommandPacket commandPacket = (CommandPacket) pendingPackets.get(stageName);

                // The status reaches listeners either way; only 0 marks Success and sets done.
                listenerManager.notifyActionDone(relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId(), status);
                if (status == 0) {
                    commandPacket.status = PacketStatus.Success;
                    done = true;
                    retryCount = 0;
                } else {
                    commandPacket.status = PacketStatus.NotSend;
                }
                return;
            case 3:
                AncLogHelper.logPacket(new StringBuilder("MmiStageGetVaIndex "), relay ? "Relay" : "", " resp packet: ", "", data, logger, stageName);
                if (groupKey == 2560) {
                    // Length from bytes 7 and 6. An accepted reply is either empty or exactly 9
                    // bytes long, and only a length of 1 yields an index, read from byte 8.
                    dataLength = ByteUtil.bytesToShort(data[7], data[6]);
                    // E.g. a 9-byte reply that declares length 2 is accepted, but it reports false
                    // with -1.
                    if (dataLength == 0 || data.length == 9) {
                        logger.d(stageName, AncLogHelper.appendStringsAndInt(new StringBuilder("MmiStageGetVaIndex "), relay ? "Relay" : "", " nvkeyLength: ", dataLength));
                        if (dataLength == 1) {
                            byte vaIndex = data[8];
                            listenerManager.notifyStateWithFlag(relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId(), true, vaIndex);
                        } else {
                            listenerManager.notifyStateWithFlag(relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId(), false, (byte) -1);
                        }
                        ((CommandPacket) pendingPackets.get(stageName)).status = PacketStatus.Success;
                        done = true;
                        retryCount = 0;
                    }
                }
                return;
            case 2:
                String packetLog = new StringBuilder("GetUserDeviceName ").append(relay ? "Relay" : "")
                        .append(" resp packet: ").append(ByteUtil.toHexString("", data)).toString();
                logger.d(stageName, packetLog);
                // Both checks must pass; a short reply or another groupKey returns with the stage
                // still pending.
                if (groupKey == 2560 && data.length >= 8) {
                    dataLength = ByteUtil.bytesToShort(data[7], data[6]);
                    logger.d(stageName, AncLogHelper.appendStringsAndInt(new StringBuilder("GetUserDeviceName "), relay ? "Relay" : "", " resp length: ", dataLength));
                    curPkt = (CommandPacket) pendingPackets.get(stageName);
                    String deviceName;
                    if (dataLength != 0) {
                        // copyOfRange pads with zeros when the declared length runs past the
                        // reply, and throws when the length is negative.
                        byte[] nameBytes = Arrays.copyOfRange(data, 8, dataLength + 8);
                        try {
                            deviceName = new String(nameBytes, StandardCharsets.UTF_8);
                        } catch (Exception e) {
                            logger.e(e);
                            deviceName = ByteUtil.bytesToString(nameBytes);
                        }
                    } else {
                        deviceName = "";
                    }
                    // Reported with false; variant 1 reports its name with true.
                    listenerManager.notifyNamedState(relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId(), false, deviceName);
                    curPkt.status = PacketStatus.Success;
                    done = true;
                    retryCount = 0;
                }
                return;
            case 1:
                AncLogHelper.logPacket(new StringBuilder("GetDefaultDeviceName "), relay ? "Relay" : "", " resp packet: ", "", data, logger, stageName);
                if (groupKey == 2560) {
                    int len = data.length;
                    // Under 8 bytes the length bytes are missing, so the reply is ignored.
                    if (len < 8) {
                        return;
                    }
                    CommandPacket curPkt2 = (CommandPacket) pendingPackets.get(stageName);
                    dataLength = ByteUtil.bytesToShort(data[7], data[6]);
                    logger.d(stageName, AncLogHelper.appendStringsAndInt(new StringBuilder("GetDefaultDeviceName "), relay ? "Relay" : "", " resp length: ", dataLength));
                    // These names go straight to ByteUtil.bytesToString, with no UTF-8 decoding
                    // tried.
                    String resStr = dataLength != 0 ? ByteUtil.bytesToString(Arrays.copyOfRange(data, 8, dataLength + 8)) : "";
                    listenerManager.notifyNamedState(relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId(), true, resStr);
                    curPkt2.status = PacketStatus.Success;
                    done = true;
                    retryCount = 0;
                }
                return;
            case 0:
                AncLogHelper.logHexBytes("", data, new StringBuilder("MmiStageGetAncStatus resp packet: "), logger, stageName);
                CommandPacket curAncPkt = (CommandPacket) pendingPackets.get(stageName);
                if (groupKey == commandId) {
                    // Byte 8 must be zero, or the packet is marked NotSend; so the reply needs at
                    // least 9 bytes before the length is read.
                    if (data[8] != 0) {
                        curAncPkt.status = PacketStatus.NotSend;
                        return;
                    }
                    dataLength = ByteUtil.bytesToShort(data[7], data[6]);
                    AncLogHelper.logValue("module id = ", dataLength, logger, stageName);

                    // Only length 5 is accepted; any other length leaves done false and the packet
                    // status unchanged.
                    if (dataLength == 5) {
                        done = true;
                        retryCount = 0;
                        curAncPkt.status = PacketStatus.Success;

                        byte lastAncOnIndex = data[9];
                        // The ratio comes from bytes 11 and 10 only when they exist; e.g. a
                        // 10-byte reply reports index data[9] with ratio 100.
                        if (data.length >= 12) {
                            short paRatio = ByteUtil.bytesToShort(data[11], data[10]);
                            listenerManager.notifyValueWithId(lastAncOnIndex, paRatio);
                        } else {
                            listenerManager.notifyValueWithId(lastAncOnIndex, (short) 100);
                        }
                    }
                }
                return;
            default:
                logger.d(stageName, AncLogHelper.concat("RACE_NVKEY_RECLAIM resp status: ", status));
                curPkt = (CommandPacket) pendingPackets.get(stageName);
                // Status 0 marks Success and resets retryCount without setting done; other values
                // mark NotSend.
                if (status == 0) {
                    curPkt.status = PacketStatus.Success;
                    retryCount = 0;
                } else {
                    curPkt.status = PacketStatus.NotSend;
                }
                return;
        }
    }

    /**
     * Variant 5 sends 2563 directly to module 91 with skipSend set and no relay. Any other value
     * becomes the relayed reload: inner 2569 inside 3329 for module 93, expected back from module
     * 91.
     */
    public MmiStageRelayRequest(MmiManager app, short reqId, int variant) {
        super(app);
        this.variant = variant;
        switch (variant) {
            case 5:
                commandId = 2563;
                moduleId = 91;
                nvKeyId = reqId;
                skipSend = true;
                return;
            default:
                stageName = "MmiStageReloadNvRelay";
                nvKeyId = reqId;
                commandId = 3329;
                moduleId = 93;
                sendCommandId = 2569;
                expectedModuleId = 91;
                relay = true;
        }
    }

    /**
     * Variants 1 to 3 share the relay setup and differ only in key. Every other value, 0 included,
     * gets key 5 under 2305 without relay. stageName is not assigned here.
     */
    public MmiStageRelayRequest(MmiManager app, int i) {
        super(app);
        this.variant = i;
        switch (i) {
            case 1:
                nvKeyId = -3582;
                commandId = 3329;
                moduleId = 93;
                sendCommandId = 2560;
                expectedModuleId = 91;
                relay = true;
                return;
            case 2:
                nvKeyId = -3581;
                commandId = 3329;
                moduleId = 93;
                sendCommandId = 2560;
                expectedModuleId = 91;
                relay = true;
                return;
            case 3:
                nvKeyId = -3350;
                commandId = 3329;
                moduleId = 93;
                sendCommandId = 2560;
                expectedModuleId = 91;
                relay = true;
                return;
            default:
                nvKeyId = 5;
                commandId = 2305;
                moduleId = 91;
        }
    }
}
