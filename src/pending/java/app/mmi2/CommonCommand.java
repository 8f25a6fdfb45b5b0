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
     * bytes is a raw frame: index 1 is the command id, indexes 4 and 5 are the commandId (passed with
     * byte 5 first), and params start at index 6.
     */
    public CommonCommand(MmiManager mmiManager, byte[] bytes, byte support) {
        super(mmiManager);

        // A null frame or one under 6 bytes throws before any field is set. The error is only
        // logged, leaving cmdId at 0 and params null.
        try {
            waitingResp = true;
            final byte op1 = bytes[4];
            final byte op2 = bytes[5];

            final int commandId = ByteUtil.bytesToU16(op2, op1);
            this.commandId = commandId;

            cmdId = bytes[1];

            responseId = support;
            final int length = bytes.length - 6;
            params = new byte[length];
            System.arraycopy(bytes, 6, params, 0, params.length);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    @Override
    public void buildRequest() {
        final CommandPacket packet = new CommandPacket(cmdId, commandId, params);
        queue.offer(packet);
        commandMap.put(name, packet);
    }

    @Override
    public void onResponse(int respOpcode, byte[] data, byte status, int respType) {
        AncLogHelper.logHexBytes("", data, new StringBuilder("MmiStageCommon resp: "), logger, name);

        // Only a matching commandId completes the stage and forwards the full response to the
        // listener.
        if (this.commandId != respOpcode) {
            return;
        }
        final CommandPacket pkt = (CommandPacket) commandMap.get(name);

        pkt.status = PacketStatus.Success;

        finished = true;
        resultCode = 0;

        listenerManager.notifyCustomResponse(data);
    }
}
