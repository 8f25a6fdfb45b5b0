package app.mmi.command;

import lorvevel.listeners.ListenerManager;
import app.mmi3.MmiManager;
import com.lorvevel.liblogger.LorvevelLogger;
import device.DeviceRole2;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import keyaction.KeyActionStore;
import lorvevel.listeners.AncLogHelper;
import packet2.CommandPacket;
import packet2.PacketStatus;
import registry.KeyActionRegistry;

/**
 * Uploads the current key actions to device RAM.
 */
public final class SetKeyActionToRamCommand extends BaseStage {

    public SetKeyActionToRamCommand(MmiManager manager) {
        super(manager);
        // expectedId 2570 (0xA0A) is the same command id that buildRequest sends and onResponse
        // checks.
        stageName = "MmiStageSetKeyActionToRam";
        commandId = 2570;
        moduleId = 91;
    }

    @Override
    public void buildRequest() {
        ConcurrentLinkedQueue<CommandPacket> requestQueue = this.requestQueue;
        boolean relay = this.relay;
        Map<String, CommandPacket> pendingPackets = this.pendingPackets;

        // KeyActionStore.relay and verbose are static and shared. They are set just before
        // serialize so the payload follows this stage's relay flag.
        KeyActionStore.relay = relay;
        KeyActionStore.verbose = BaseStage.verbose;
        byte[] payload = KeyActionStore.serialize(KeyActionRegistry.pendingGestures);
        CommandPacket commandPacket = new CommandPacket((byte) 90, 2570, payload);
        requestQueue.offer(commandPacket);
        pendingPackets.put(stageName, commandPacket);
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int peerRole) {
        LorvevelLogger logger = this.logger;
        Map<String, CommandPacket> pendingPackets = this.pendingPackets;
        // The role reported to listeners is PARTNER when relaying and AGENT otherwise.
        DeviceRole2 roleValue = relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT;
        ListenerManager listenerManager = this.listenerManager;
        String stageName = this.stageName;

        AncLogHelper.logPacket(new StringBuilder("MmiStageSetKeyActionToRam "), (relay ? "Relay" : ""), " resp packet: ", "", payload, logger, stageName);
        // Replies with any other command id are ignored and leave the packet pending.
        if (commandId != 2570) {
            return;
        }
        CommandPacket packet = pendingPackets.get(stageName);
        // Listeners get the raw status on both success and failure.
        listenerManager.notifyActionDone(roleValue.getId(), status);
        // Only success sets done and result 0. Failure marks the packet NotSend.
        if (status == 0) {
            packet.status = PacketStatus.Success;
            done = true;
            result = 0;
        } else {
            packet.status = PacketStatus.NotSend;
        }
    }
}
