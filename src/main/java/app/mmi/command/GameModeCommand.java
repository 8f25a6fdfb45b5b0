/*
 * Builds one two-byte command packet that turns game mode or share mode on or off and queues it.
 * It also files the packet in pendingPackets under the stage name, so onResponse can mark that
 * same packet when the reply arrives. Both modes use command 0x1101 on module 91. The mode picks
 * the payload byte, the log text and which listener is told the result.
 */
package app.mmi.command;

import lorvevel.listeners.AncLogHelper;
import app.mmi3.MmiManager;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Sets game mode or share mode on the device.
 * mode: 0=game mode, 1=share mode
 * enabled: true=set mode to on, false=set mode to off.
 */
public final class GameModeCommand extends BaseStage {
    public final int mode;
    public final boolean enabled;

    public GameModeCommand(MmiManager manager, boolean enabled, int mode) {
        super(manager);
        this.mode = mode;
        // Only mode 1 gets the share-mode stage name; 0 and any other value get SetGameMode.
        switch (mode) {
            case 1:
                stageName = "MmiStageSetShareMode";
                this.enabled = enabled;
                commandId = 0x1101;
                moduleId = 91;
                break;
            case 0:
            default:
                stageName = "SetGameMode";
                this.enabled = enabled;
                commandId = 0x1101;
                moduleId = 91;
        }
    }

    @Override
    public void buildRequest() {
        ConcurrentLinkedQueue<CommandPacket> requestQueue = this.requestQueue;
        Map<String, CommandPacket> pendingPackets = this.pendingPackets;

        byte[] payload;

        // Here only mode 0 takes the game-mode branch; any other value, including 1, builds the
        // share-mode payload.
        switch (mode) {
            default: // SetShareMode
                ByteArrayOutputStream bootConfigPayloadStream = new ByteArrayOutputStream();
                // ByteArrayOutputStream.write keeps the low eight bits, so enabled sends 0xB6 and
                // disabled sends 0xB5, each followed by a zero byte.
                bootConfigPayloadStream.write(enabled ? -74 : -75);
                bootConfigPayloadStream.write(0);
                payload = bootConfigPayloadStream.toByteArray();
                CommandPacket commandPacket1 = new CommandPacket((byte) 90, commandId, payload);
                requestQueue.offer(commandPacket1);
                pendingPackets.put(stageName, commandPacket1);
                break;
            case 0: // SetGameMode
                ByteArrayOutputStream bootConfigPayloadStream2 = new ByteArrayOutputStream();
                // Enabled sends 0xA4 and disabled sends 0xA5, again followed by a zero byte.
                bootConfigPayloadStream2.write(enabled ? -92 : -91);
                bootConfigPayloadStream2.write(0);
                byte[] payload2 = bootConfigPayloadStream2.toByteArray();
                CommandPacket packet = new CommandPacket((byte) 90, commandId, payload2);
                requestQueue.offer(packet);
                pendingPackets.put(stageName, packet);
                break;
        }
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int peerRole) {
        Map<String, CommandPacket> pendingPackets = this.pendingPackets;

        switch (mode) {
            default: // SetShareMode
                AncLogHelper.logHexBytes("", payload, new StringBuilder("resp packet: "), logger, stageName);
                // Replies carrying another command id are logged but otherwise ignored.
                if (commandId == this.commandId) {
                    CommandPacket packet2 = pendingPackets.get(stageName);
                    // Share mode takes its result from payload byte 6, not from the status
                    // argument, and passes that byte to the listener on both outcomes. A nonzero
                    // value leaves the packet status as it was.
                    byte status2 = payload[6];
                    if (status2 == 0) {
                        listenerManager.notifySetShareModeStatus(status2);
                        packet2.status = PacketStatus.Success;
                    } else {
                        listenerManager.notifySetShareModeStatus(status2);
                    }
                }
                break;
            case 0: // SetGameMode
                AncLogHelper.logHexBytes("", payload, new StringBuilder("MmiStageGetGameMode resp packet: "), logger, stageName);
                if (commandId == this.commandId) {
                    CommandPacket packet = pendingPackets.get(stageName);
                    // Game mode uses the status argument. On failure, listeners are told the
                    // opposite of the requested setting and the packet is marked Error.
                    if (status == 0) {
                        listenerManager.notifyAllEnabled(enabled);
                        packet.status = PacketStatus.Success;
                    } else {
                        listenerManager.notifyAllEnabled(!enabled);
                        packet.status = PacketStatus.Error;
                    }
                }
        }
    }
}
