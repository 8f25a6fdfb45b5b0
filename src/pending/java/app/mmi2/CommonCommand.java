package app.mmi2;

import app.mmi.MmiManager;
import bytes.ByteUtil;
import lorvevel.listeners.AncLogHelper;
import packet2.CommandPacket;
import packet2.PacketStatus;

public final class CommonCommand extends MmiCommand {

    public byte cmdId;
    public byte[] params;

    /**
     * bytes is a raw frame: index 1 is the command id, indexes 4 and 5 are the opcode (passed with
     * byte 5 first), and params start at index 6.
     */
    public CommonCommand(MmiManager mmiManager, byte[] bytes, byte support) {
        super(mmiManager);

        // A null frame or one under 6 bytes throws before any field is set. The error is only
        // logged, leaving cmdId at 0 and params null.
        try {
            needsResp = true;
            final byte op1 = bytes[4];
            final byte op2 = bytes[5];

            final int opcode = ByteUtil.bytesToInt(op2, op1);
            this.opcode = opcode;

            cmdId = bytes[1];

            cmdType = support;
            final int length = bytes.length - 6;
            params = new byte[length];
            System.arraycopy(bytes, 6, params, 0, params.length);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    @Override
    public void buildPacket() {
        final CommandPacket packet = new CommandPacket(cmdId, opcode, params);
        outgoing.offer(packet);
        pending.put(name, packet);
    }

    @Override
    public void handleResult(int respOpcode, byte[] data, byte status, int respType) {
        AncLogHelper.logHexBytes("", data, new StringBuilder("MmiStageCommon resp: "), logger, name);

        // Only a matching opcode completes the stage and forwards the full response to the
        // listener.
        if (this.opcode != respOpcode) {
            return;
        }
        final CommandPacket pkt = (CommandPacket) pending.get(name);

        pkt.status = PacketStatus.Success;

        successStatus = true;
        stageNumber = 0;

        listenerManager.notifyCustomResponse(data);
    }
}
