package app.mmi2;

import app.mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import lorvevel.listeners.AncLogHelper;

import java.io.ByteArrayOutputStream;

public final class AncOnCommand extends MmiCommand {

    public final byte mode;
    public final byte extra;
    public final byte optional;
    public boolean hasExtra = false;
    public boolean hasOptional = false;

    /**
     * MMI_STAGE_ANC_ON
     */
    public AncOnCommand(MmiManager manager, byte mode, byte extra, byte optional) {
        super(manager);
        // Both flags are always true, so extra is always sent and optional is sent unless it is
        // -1. For example, mode 3, extra 0, optional -1 gives {0, 10, 3, 0}.
        this.hasExtra = true;
        this.hasOptional = true;

        this.mode = mode;
        this.extra = extra;
        this.optional = optional;

        commandId = 0xe06;
        responseId = 0x5B;
    }

    @Override
    public void buildRequest() {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0);
        baos.write(10);
        baos.write(mode);
        if (hasExtra) {
            baos.write(extra);
        }
        if (hasOptional) {
            if (optional != -1) {
                baos.write(optional);
            }
        }

        final byte[] payload = baos.toByteArray();
        final CommandPacket packet = new CommandPacket((byte) 90, commandId, payload);
        queue.offer(packet);
        commandMap.put(name, packet);
    }

    @Override
    public void onResponse(int respOpcode, byte[] data, byte status, int respType) {
        final byte op = data[7];
        final CommandPacket pkt = (CommandPacket) commandMap.get(name);
        // Byte 7 must echo sub-op 10 from buildRequest; anything else fails the stage.
        if (op != 10) {
            finished = false;
            resultCode = -1;
            pkt.status = PacketStatus.NotSend;
            return;
        }

        AncLogHelper.logValue("MmiStageAncOn resp status: ", status, logger, name);

        // Modes 5 and above report "triggered"; lower modes report "ready".
        if (mode >= 5) {
            listenerManager.notifyTriggered(status);
        } else {
            listenerManager.notifyCommandDone(status);

        }

        if (status == 0) {
            pkt.status = PacketStatus.Success;
        } else {
            pkt.status = PacketStatus.NotSend;
        }
    }
}
