/*
 * Reads, reloads and reclaims NV keys, and variant picks both the request layout and the reply
 * parser. Read variants 0, 1 and 3 send command 2560 with the key followed by a fixed read length
 * of 100. Their replies carry a length read from bytes 7 and 6, with the value starting at byte 8.
 * Variant 2 fetches a gain under 2305, variant 4 reloads one key, and the default branch sends a
 * wrapped 2563 request. Each request is queued on requestQueue and kept in pendingPackets under
 * stageName. onResponse uses that entry to set the status, sets done on success in every branch
 * but the default, and notifies listenerManager.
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

public final class MmiStageNvRequest extends BaseStage {
    /**
     * Key sent by variants 0, 1, 4 and the default branch. The int constructor fixes it per
     * variant; the short constructor takes it from the caller.
     */
    public short nvKeyId;
    public final int variant;

    @Override
    public void buildRequest() {
        CommandPacket cmdPacket;
        byte[] nvKeyBytes;
        Map curStagePackets;
        ConcurrentLinkedQueue queue;
        DataPacket dataPacket;
        switch (variant) {
            // Reload request: the key alone under commandId, which the short constructor sets to
            // 2569 for any variant other than 5.
            case 4:
                curStagePackets = pendingPackets;
                queue = requestQueue;
                nvKeyBytes = ByteUtil.shortToBytes(nvKeyId);
                cmdPacket = new CommandPacket((byte) 90, commandId, nvKeyBytes);
                queue.offer(cmdPacket);
                curStagePackets.put(stageName, cmdPacket);
                return;
            case 3:
                curStagePackets = pendingPackets;
                queue = requestQueue;
                // Uses the constant key rather than nvKeyId; the int constructor also gives
                // variant 3 the key -3350, so the two agree.
                nvKeyBytes = ByteUtil.shortToBytes((short) -3350);
                // payload: NV key id followed by the read length
                byte[] getLen = ByteUtil.shortToBytes((short) 100);
                // The payload is as long as both arrays together, with the key bytes first and the
                // length bytes after them.
                byte[] payload = new byte[nvKeyBytes.length + getLen.length];
                System.arraycopy(nvKeyBytes, 0, payload, 0, nvKeyBytes.length);
                System.arraycopy(getLen, 0, payload, nvKeyBytes.length, getLen.length);
                // Command 2560 is fixed here; it equals the commandId the int constructor sets and
                // the groupKey that onResponse accepts.
                cmdPacket = new CommandPacket((byte) 90, 2560, payload);
                queue.offer(cmdPacket);
                curStagePackets.put(stageName, cmdPacket);
                return;
            case 2:
                curStagePackets = pendingPackets;
                queue = requestQueue;
                // Key 7 is fixed here as well and goes under commandId, which the int constructor
                // sets to 2305 for variant 2.
                nvKeyBytes = ByteUtil.shortToBytes((short) 7);
                cmdPacket = new CommandPacket((byte) 90, commandId, nvKeyBytes);
                queue.offer(cmdPacket);
                curStagePackets.put(stageName, cmdPacket);
                return;
            case 1:
                curStagePackets = pendingPackets;
                queue = requestQueue;
                // Same layout as variant 3, but with nvKeyId: -3581 for variant 1 and -3582 for
                // variant 0 from the int constructor.
                nvKeyBytes = ByteUtil.shortToBytes(nvKeyId);
                getLen = ByteUtil.shortToBytes((short) 100);
                payload = new byte[nvKeyBytes.length + getLen.length];
                System.arraycopy(nvKeyBytes, 0, payload, 0, nvKeyBytes.length);
                System.arraycopy(getLen, 0, payload, nvKeyBytes.length, getLen.length);
                cmdPacket = new CommandPacket((byte) 90, 2560, payload);
                queue.offer(cmdPacket);
                curStagePackets.put(stageName, cmdPacket);
                return;
            case 0:
                curStagePackets = pendingPackets;
                queue = requestQueue;
                nvKeyBytes = ByteUtil.shortToBytes(nvKeyId);
                getLen = ByteUtil.shortToBytes((short) 100);
                payload = new byte[nvKeyBytes.length + getLen.length];
                System.arraycopy(nvKeyBytes, 0, payload, 0, nvKeyBytes.length);
                System.arraycopy(getLen, 0, payload, nvKeyBytes.length, getLen.length);
                cmdPacket = new CommandPacket((byte) 90, 2560, payload);
                queue.offer(cmdPacket);
                curStagePackets.put(stageName, cmdPacket);
                return;
            default:
                curStagePackets = pendingPackets;
                queue = requestQueue;
                nvKeyBytes = ByteUtil.shortToBytes(nvKeyId);
                // The payload is attached with setPayload after construction, then toDataPacket
                // wraps the packet; the wrapped packet is what gets queued and stored.
                cmdPacket = new CommandPacket((byte) 90, 2563, null);
                cmdPacket.setPayload(nvKeyBytes);
                dataPacket = toDataPacket(cmdPacket);
                queue.offer(dataPacket);
                curStagePackets.put(stageName, dataPacket);
                return;
        }
    }

    @Override
    public void onResponse(int groupKey, byte[] data, byte status, int result) {
        CommandPacket curPkt;
        short dataLength;
        switch (variant) {
            case 4:
                logger.d(stageName, AncLogHelper.appendStringsAndInt(new StringBuilder("MmiStageReloadNv "), relay ? "Relay" : "", " resp status: ", status));
                CommandPacket commandPacket = (CommandPacket) pendingPackets.get(stageName);

                // Listeners get the status whether or not it is zero; only status 0 marks Success
                // and sets done.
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
                    // Declared value length built from bytes 7 and 6; the value itself starts at
                    // byte 8.
                    dataLength = ByteUtil.bytesToShort(data[7], data[6]);
                    // Only an empty value or a 9-byte reply is accepted; anything else leaves the
                    // packet and done untouched. E.g. length 1 in a 9-byte reply reports index
                    // data[8] with true, and length 0 reports false with -1.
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
                AncLogHelper.logHexBytes("", data, new StringBuilder("MmiStageGetPassThruGain resp packet: "), logger, stageName);
                CommandPacket curGainPkt = (CommandPacket) pendingPackets.get(stageName);
                if (groupKey == 2305) {
                    // Byte 8 is read before the length, so the reply needs at least 9 bytes; a
                    // nonzero byte 8 marks the packet NotSend.
                    if (data[8] != 0) {
                        curGainPkt.status = PacketStatus.NotSend;
                        return;
                    }
                    dataLength = ByteUtil.bytesToShort(data[7], data[6]);
                    AncLogHelper.logValue("module id = ", dataLength, logger, stageName);

                    // Only a declared length of 7 is accepted. The gain then comes from bytes 10
                    // and 9, so the reply needs at least 11 bytes. Other lengths leave the stage
                    // pending.
                    if (dataLength == 7) {
                        done = true;
                        retryCount = 0;
                        curGainPkt.status = PacketStatus.Success;

                        short gain = ByteUtil.bytesToShort(data[10], data[9]);
                        listenerManager.notifyShortValue(gain);
                    }
                }
                return;
            case 1:
                String packetLog = new StringBuilder("GetUserDeviceName ").append(relay ? "Relay" : "")
                        .append(" resp packet: ").append(ByteUtil.toHexString("", data)).toString();
                logger.d(stageName, packetLog);
                // The 8-byte minimum makes sure bytes 6 and 7 exist before the length is read.
                if (groupKey == 2560 && data.length >= 8) {
                    dataLength = ByteUtil.bytesToShort(data[7], data[6]);
                    logger.d(stageName, AncLogHelper.appendStringsAndInt(new StringBuilder("GetUserDeviceName "), relay ? "Relay" : "", " resp length: ", dataLength));
                    curPkt = (CommandPacket) pendingPackets.get(stageName);
                    String deviceName;
                    if (dataLength != 0) {
                        // Arrays.copyOfRange pads with zero bytes when dataLength + 8 runs past
                        // the reply, and throws when dataLength is negative because the end then
                        // falls below 8.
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
                    // The flag false tells this reply apart from variant 0, which reports its name
                    // with true.
                    listenerManager.notifyNamedState(relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId(), false, deviceName);
                    curPkt.status = PacketStatus.Success;
                    done = true;
                    retryCount = 0;
                }
                return;
            case 0:
                AncLogHelper.logPacket(new StringBuilder("GetDefaultDeviceName "), relay ? "Relay" : "", " resp packet: ", "", data, logger, stageName);
                if (groupKey == 2560) {
                    int len = data.length;
                    // A reply this short returns before any change, so the packet keeps its status
                    // and done stays false.
                    if (len < 8) {
                        return;
                    }
                    CommandPacket curPkt2 = (CommandPacket) pendingPackets.get(stageName);
                    dataLength = ByteUtil.bytesToShort(data[7], data[6]);
                    logger.d(stageName, AncLogHelper.appendStringsAndInt(new StringBuilder("GetDefaultDeviceName "), relay ? "Relay" : "", " resp length: ", dataLength));
                    // A zero length gives an empty string; unlike variant 1, no UTF-8 decoding is
                    // tried here.
                    String resStr = dataLength != 0 ? ByteUtil.bytesToString(Arrays.copyOfRange(data, 8, dataLength + 8)) : "";
                    listenerManager.notifyNamedState(relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId(), true, resStr);
                    curPkt2.status = PacketStatus.Success;
                    done = true;
                    retryCount = 0;
                }
                return;
            default:
                logger.d(stageName, AncLogHelper.concat("RACE_NVKEY_RECLAIM resp status: ", status));
                curPkt = (CommandPacket) pendingPackets.get(stageName);
                // Status 0 marks Success and resets retryCount but leaves done unchanged; other
                // values mark NotSend.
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
     * Values 1, 2 and 3 get fixed keys; any other value, 0 and 4 included, gets key -3582 with
     * command 2560. stageName is not assigned here.
     */
    public MmiStageNvRequest(MmiManager app, int i) {
        super(app);
        this.variant = i;
        switch (i) {
            case 1:
                nvKeyId = -3581;
                commandId = 2560;
                moduleId = 91;
                return;
            case 2:
                nvKeyId = 7;
                commandId = 2305;
                moduleId = 91;
                return;
            case 3:
                nvKeyId = -3350;
                commandId = 2560;
                moduleId = 91;
                return;
            default:
                nvKeyId = -3582;
                commandId = 2560;
                moduleId = 91;
        }
    }

    /**
     * Variant 5 wraps a 2563 request in outer command 3329 for module 93, with relay and skipSend
     * set. Any other value becomes a local reload with 2569 under the name MmiStageReloadNv.
     */
    public MmiStageNvRequest(MmiManager app, short reqId, int variant) {
        super(app);
        this.variant = variant;
        switch (variant) {
            case 5:
                commandId = 3329;
                moduleId = 93;
                sendCommandId = 2563;
                expectedModuleId = 91;
                nvKeyId = reqId;
                skipSend = true;
                relay = true;
                return;
            default:
                stageName = "MmiStageReloadNv";
                nvKeyId = reqId;
                commandId = 2569;
                moduleId = 91;
        }
    }
}
