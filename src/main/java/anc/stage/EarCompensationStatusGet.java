/*
 * Queries ear compensation status with command 0xe16 and forwards three bytes of the reply to
 * every registered listener. The fixed channel and side values shape the six-byte request, and the
 * side is checked again in the response.
 */
package anc.stage;

import java.util.Collection;

import lorvevel.listeners.AncCallback;
import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.AncManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

public final class EarCompensationStatusGet extends CommandStage {

    public final int channel;
    public final int side;

    public EarCompensationStatusGet(AncManager context) {
        super(context);
        this.name = "AncStageGetEarCompensationStatus";
        this.cmdId = 0xe16;
        this.respType = (byte) 0x5d;
        this.channel = 2;
        this.side = 2;
    }

    @Override
    public final void buildCommand() {

        // With the fixed values the request is 2, 3, 0, 2, 0, 1.
        byte[] payload = new byte[6];

        payload[0] = (byte) channel;
        payload[1] = 3;
        payload[2] = 0;
        payload[3] = (byte) side;
        payload[4] = 0;
        payload[5] = 1;

        CommandPacket cmdPacket = new CommandPacket((byte) 90, cmdId, payload);
        cmdQueue.offer(cmdPacket);
        sentCmds.put(name, cmdPacket);
    }

    @Override
    public final void parseResponse(int type, byte[] data, byte status, int respId) {
        AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), logger, name);
        CommandPacket cmdPacket = (CommandPacket) sentCmds.get(name);

        // These three checks return without touching the packet status or respSuccess, so
        // handleResp alone decides the outcome from the header status.
        if (type != cmdId)
            return;

        if (data.length < 18)
            return;

        if (data[10] != side)
            return;

        if (status == 0) {
            cmdPacket.status = PacketStatus.Success;
            respSuccess = true;
            statusCode = 0;

            // Bytes 15 to 17 are present because of the 18-byte length check above.
            byte gainLVL = data[15];
            byte drc = data[16];
            byte streamVolumeGain = data[17];

            // Null entries in the listener map are skipped.
            for (AncCallback callback : (Collection<AncCallback>) manager.listeners.values()) {
                if (callback != null) {
                    callback.onStatusByte3(gainLVL, drc, streamVolumeGain);
                }
            }

        } else
            cmdPacket.status = PacketStatus.NotSend;


    }
}
