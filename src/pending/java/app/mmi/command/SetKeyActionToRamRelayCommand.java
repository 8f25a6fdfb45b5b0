package app.mmi.command;

import lorvevel.listeners.ListenerManager;
import app.mmi3.MmiManager;
import com.lorvevel.liblogger.LorvevelLogger;
import device.DeviceRole2;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import keyaction.KeyActionStore;
import lorvevel.listeners.AncLogHelper;
import packet.DataPacket;
import packet2.CommandPacket;
import packet2.PacketStatus;
import registry.KeyActionRegistry;

/**
 * Writes the current key actions to the partner's RAM through a relay command.
 */
public final class SetKeyActionToRamRelayCommand extends BaseStage {

    public SetKeyActionToRamRelayCommand(MmiManager owner) {
        super(owner);
        stageName = "MmiStageSetKeyActionToRamRelay";
        // The reply matched first is the relay wrapper (0xd01, type 0x5d). relayId and relayType
        // describe the inner reply.
        commandId = 0xd01;
        moduleId = 0x5d;
        sendCommandId = 2570;
        expectedModuleId = 91;
        // relay = true makes KeyActionStore serialize in relay mode and makes onResponse report
        // the PARTNER role.
        relay = true;
    }

    @Override
    public void buildRequest() {
        ConcurrentLinkedQueue<CommandPacket> requestQueue = this.requestQueue;
        boolean relay = this.relay;
        Map<String, CommandPacket> pendingPackets = this.pendingPackets;

        KeyActionStore.relay = relay;
        KeyActionStore.verbose = BaseStage.verbose;
        byte[] payload = KeyActionStore.serialize(KeyActionRegistry.pendingGestures);
        // The inner command is the direct stage's 2570. Only the wrapper is queued and stored in
        // pending, so status updates land on the wrapper.
        CommandPacket inner = new CommandPacket((byte) 90, 2570, payload);
        DataPacket wrapped = toDataPacket(inner);
        requestQueue.offer(wrapped);
        pendingPackets.put(stageName, wrapped);
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int peerRole) {
        LorvevelLogger logger = this.logger;
        Map<String, CommandPacket> pendingPackets = this.pendingPackets;
        DeviceRole2 roleValue = relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT;
        ListenerManager listenerManager = this.listenerManager;
        String stageName = this.stageName;

        AncLogHelper.logPacket(new StringBuilder("MmiStageSetKeyActionToRam "), (relay ? "Relay" : ""), " resp packet: ", "", payload, logger, stageName);
        // Only replies whose inner command id is 2570, matching the sent command, are handled.
        if (commandId != 2570) {
            return;
        }
        CommandPacket packet = pendingPackets.get(stageName);
        // Listeners are notified with the role and raw status before the outcome is recorded.
        listenerManager.notifyActionDone(roleValue.getId(), status);
        // Success sets done and result 0. Any nonzero status marks the wrapper NotSend.
        if (status == 0) {
            packet.status = PacketStatus.Success;
            done = true;
            result = 0;
        } else {
            packet.status = PacketStatus.NotSend;
        }
    }
}
