/*
 * Reads or reloads values by id over MMI. The one-argument constructor sets up a direct query for
 * id 48 under type 0. The three-argument constructor sets up a relayed request, expecting an outer
 * 0xD01 reply of type 93 that wraps an inner reply with id 2569 for type 2 or 2572 for any other
 * type. enqueueCommands builds the request for the stored type, and onResponse validates the
 * matching reply and notifies a slot state, a value's bytes or an on/off change.
 */
package app.mmi.stage;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import app.fota.ListenerDispatcher;
import bytes.ByteUtil;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import mmi.manager.MmiListener;
import mmi.manager.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import packet.DataPacket;

public final class MmiStageNvKey extends BaseMmiStage{
    /**
     * Id placed in the request payload and compared with the id echoed in a type 1 reply.
     */
    public final short nvId;
    public final int stageType;

    public MmiStageNvKey(MmiManager mgr) {
        super(mgr);
        stageType = 0;
        nvId = 48;
        stageName = "MmiStageGetDynamicLRStatus";
        expectedRespId = 0x2C83;
        expectedRespType = (byte)91;
    }

    public MmiStageNvKey(MmiManager mgr, short id, int type) {
        super(mgr);
        stageType = type;
        nvId = id;
        if(type != 2) {
            stageName = "MmiStageGetNvkeyInfoRelay";
            expectedRespId = 0xD01;
            expectedRespType = (byte)93;
            // For relay stages this is also the command id that enqueueCommands gives the inner
            // request.
            relayRespId = 2572;
            relayRespType = (byte)91;
            relay = true;
        } else {
            stageName = "MmiStageReloadNvRelay";
            expectedRespId = 0xD01;
            expectedRespType = (byte)93;
            relayRespId = 2569;
            relayRespType = (byte)91;
            relay = true;
        }
    }

    @Override
    public final void enqueueCommands() {
        int stage = stageType;
        String tag = stageName;
        switch(stage) {
            case 0:
                // The payload {48, 0} is what the reply must echo at bytes 7 and 8, which
                // onResponse checks as 0x30 and 0x00.
                CommandPacket packet = new CommandPacket((byte) 90, expectedRespId, new byte[]{48, 0});
                cmdQueue.offer(packet);
                cmdMap.put(tag, packet);
                // Writes the manager's shared response timeout; onResponse sets it to 2000 only
                // after a matching reply, so a mismatched or missing reply leaves it at 1000.
                manager.rspTimeoutMs = 1000;
                return;
            case 1:
                byte[] byte7 = ByteUtil.shortToBytes(nvId);
                byte[] byte8 = ByteUtil.shortToBytes((short)1000);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int i = 0;

                // The payload is the id's two bytes followed by the two bytes of 1000, each in
                // shortToBytes order.
                for(int j = 0; j < 2; ++j) {
                    baos.write(byte7[j]);
                }

                while(i < 2) {
                    baos.write(byte8[i]);
                    ++i;
                }

                byte[] data = baos.toByteArray();
                // Wrapped with the partner firmware version, or wrapCommand's default, and
                // addressed to relayRespId, which is 2572 here.
                DataPacket dataPacket = wrapCommand(new CommandPacket((byte) 90, relayRespId, data));
                this.cmdQueue.offer(dataPacket);
                this.cmdMap.put(stageName, dataPacket);
                return;
            default:
                byte[] newNvId = ByteUtil.shortToBytes(nvId);
                // Only the id's two bytes are sent, addressed to relayRespId, which is 2569 when
                // the type is 2.
                DataPacket packet5 = wrapCommand(new CommandPacket((byte) 90, relayRespId, newNvId));
                cmdQueue.offer(packet5);
                cmdMap.put(stageName, packet5);
        }
    }

    @Override
    public final void onResponse(int respId,  byte[] payload, byte status, int respType) {
        int stage = stageType;
        String text = stageName;
        CommandPacket packet;
        switch(stage) {
            case 0:
                AncLogHelper.logHexBytes("", payload, new StringBuilder("resp packet: "), logger, text);
                packet = (CommandPacket)cmdMap.get(stageName);

                if(respId == expectedRespId && payload.length >= 10 && payload[7] == 0x30 && payload[8] == 0x00 ) {
                    // A non-zero status marks the command NotSend; statusCode already holds that
                    // status, so handleResp reports failure.
                    if(status == 0) {
                        packet.status = PacketStatus.Success;
                        respSuccess = true;
                        // Byte 9 is forwarded unchanged to each non-null listener's onSlotState.
                        byte dynamicStatus = payload[9];
                        Iterator map = listeners.listeners.values().iterator();
                        while(map.hasNext()) {
                            MmiListener listener = (MmiListener)map.next();
                            if (listener != null) {
                                listener.onSlotState(dynamicStatus);
                            }
                        }
                    }
                    else {
                        packet.status = PacketStatus.NotSend;
                    }
                    manager.rspTimeoutMs = 2000;
                }
                else {
                    packet.status = PacketStatus.NotSend;
                    respSuccess = false;
                    statusCode = (byte)-1;
                }
                return;

            case 1:
                short len = ByteUtil.bytesToShort(payload[3], payload[2]);
                AncLogHelper.logValue("resp length: ", len, logger, stageName);

                AncLogHelper.logHexBytes("", payload, new StringBuilder("resp packet: "), logger, text);

                packet = (CommandPacket)cmdMap.get(stageName);
                // respId and payload here describe the inner packet, since handleResp has already
                // removed the 8-byte relay header; 2572 is the relayRespId this type expects.
                if (respId == 2572 && payload.length >= 11) {
                    short returnedNvId = ByteUtil.bytesToShort(payload[8], payload[7]);
                    if(nvId != returnedNvId) {
                        logger.d(this.stageName, "NV Id does not match. queryNvId=" + this.nvId + " returnNvId=" + returnedNvId);
                        respSuccess = false;
                        statusCode = (byte)-1;
                        packet.status = PacketStatus.NotSend;
                    }
                    else {
                        packet.status = PacketStatus.Success;
                        respSuccess = true;
                        statusCode = 0;
                        // The value length is an unsigned 16-bit number from bytes 9 and 10 and
                        // must fit after the 11-byte prefix: with a 20-byte payload, 1 to 9 is
                        // accepted, while 10 fails, as does 0.
                        int nvKeyLen = ByteUtil.bytesToU16(payload[10], payload[9]);
                        if(nvKeyLen <= 0 || nvKeyLen > payload.length - 11) {
                            respSuccess = false;
                            statusCode = (byte)-1;
                            packet.status = PacketStatus.NotSend;
                        }
                        else {
                            byte[] data1 = new byte[nvKeyLen];
                            System.arraycopy(payload, 11, data1, 0, nvKeyLen);
                            ListenerDispatcher packetDispatcher = listeners;
                            // payload[6] is passed through as-is, next to the requested id and the
                            // copied value bytes.
                            packetDispatcher.notifyPacket((relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(), payload[6], nvId, data1);
                        }
                    }
                }
                else {
                    respSuccess = false;
                    statusCode = (byte)-1;
                    packet.status = PacketStatus.NotSend;
                }
                return;

            default:
                String pack1 = relay ? "Relay": "";
                String pack2 = " resp status: ";
                logger.d(stageName, AncLogHelper.appendStringsAndInt(new StringBuilder("MmiStageReloadNv "), pack1, pack2, status));
                packet = (CommandPacket)cmdMap.get(stageName);
                ListenerDispatcher reloadDispatcher = listeners;
                // Listeners are told the status before it is checked, so they hear of failures
                // too; only status 0 marks success.
                reloadDispatcher.notifyOnOffChanged((relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(), status);
                if(status == 0) {
                    packet.status = PacketStatus.Success;
                    respSuccess = true;
                    statusCode = 0;
                }
                else {
                    packet.status = PacketStatus.NotSend;
                }
                return;
        }
    }
}
