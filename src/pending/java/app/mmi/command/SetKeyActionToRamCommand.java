package app.mmi.command;

import lorvevel.listeners.ListenerManager;
import app.mmi3.MmiManager;
import com.lorvevel.liblogger.LorvevelLogger;
import device.DeviceRole2;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import keyaction.KeyActionStore;
import logutil.LogFormatter;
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
        name = "MmiStageSetKeyActionToRam";
        expectedId = 2570;
        expectedType = 91;
    }

    @Override
    public void buildRequest() {
        ConcurrentLinkedQueue<CommandPacket> outbox = this.outbox;
        boolean relay = this.relay;
        Map<String, CommandPacket> pending = this.pending;

        // KeyActionStore.relay and verbose are static and shared. They are set just before
        // serialize so the payload follows this stage's relay flag.
        KeyActionStore.relay = relay;
        KeyActionStore.verbose = BaseStage.verbose;
        byte[] payload = KeyActionStore.serialize(KeyActionRegistry.keyActions);
        CommandPacket commandPacket = new CommandPacket((byte) 90, 2570, payload);
        outbox.offer(commandPacket);
        pending.put(name, commandPacket);
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int peerRole) {
        LorvevelLogger logger = this.logger;
        Map<String, CommandPacket> pending = this.pending;
        // The role reported to listeners is PARTNER when relaying and AGENT otherwise.
        DeviceRole2 roleValue = relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT;
        ListenerManager listeners = this.listeners;
        String name = this.name;

        LogFormatter.logPacket(new StringBuilder("MmiStageSetKeyActionToRam "), (relay ? "Relay" : ""), " resp packet: ", "", payload, logger, name);
        // Replies with any other command id are ignored and leave the packet pending.
        if (commandId != 2570) {
            return;
        }
        CommandPacket packet = pending.get(name);
        // Listeners get the raw status on both success and failure.
        listeners.notifyActionDone(roleValue.getId(), status);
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
