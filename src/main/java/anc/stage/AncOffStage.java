/*
 * Builds a single ANC-off command 0xe06 with a three-byte payload, then marks the stored packet as
 * successful or not when a matching response comes back through the base class's handleResp.
 */
package anc.stage;

import java.io.ByteArrayOutputStream;

import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.AncManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

public final class AncOffStage extends CommandStage {

    public AncOffStage(AncManager context) {
        super(context);

        this.cmdId = 0xe06;
        this.respType = (byte) 0x5b;
    }

    @Override
    public final void buildCommand() {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();

        payload.write(0);
        payload.write(11);
        payload.write(1);

        CommandPacket cmdPacket = new CommandPacket((byte) 90, cmdId, payload.toByteArray());
        cmdQueue.offer(cmdPacket);
        sentCmds.put(name, cmdPacket);
    }

    @Override
    public final void parseResponse(int type, byte[] data, byte pktLen, int status) {
        // The payload's second byte, 11, must come back at byte 7; any other reply is ignored
        // here, and the packet status stays as it was.
        if (data[7] != 11) {
            return;
        }

        logger.d(name, AncLogHelper.concat("AncStageAncOff resp status: ", pktLen));

        CommandPacket cmdPacket = (CommandPacket) sentCmds.get(this.name);
        // The third argument holds the status code handleResp read, so zero means the device
        // accepted the command.
        if (pktLen == 0) {
            cmdPacket.status = PacketStatus.Success;
        } else {
            cmdPacket.status = PacketStatus.NotSend;
        }
    }
}
