package app.mmi.command;

import app.mmi3.MmiManager;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Writes the voice assistant index on the agent: NV key 0xF2EA with the index, sent directly as
 * command 2561 (written from the AB1562 control, which queues it after the relayed write of
 * MmiStageMiscRequest(manager, index), whose request and answer it repeats without the relay).
 */
public final class MultiAiStage extends BaseStage {
    public final byte index;

    public MultiAiStage(MmiManager manager, byte index) {
        super(manager);
        this.index = index;
        stageName = "MmiStageSetVaIndex";
        commandId = 2561;
        moduleId = 91;
    }

    @Override
    public void buildRequest() {
        CommandPacket packet = new CommandPacket((byte) 90, commandId, new byte[]{(byte) 234, (byte) 242, index});
        requestQueue.offer(packet);
        pendingPackets.put(stageName, packet);
    }

    /**
     * Every answer completes the stage; its status reaches the listeners with the agent role.
     */
    @Override
    public void onResponse(int id, byte[] packet, byte status, int type) {
        logger.d(stageName, AncLogHelper.concat("MmiStageSetVaIndex resp status: ", status));
        CommandPacket commandPacket = pendingPackets.get(stageName);
        listenerManager.notifyResult(DeviceRole2.AGENT.getId(), status);
        commandPacket.status = PacketStatus.Success;
        done = true;
        retryCount = 0;
    }
}
