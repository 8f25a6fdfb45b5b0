package app.mmi.stage;

import packet2.CommandPacket;
import packet2.PacketStatus;
import device.DeviceRole2;
import registry.KeyActionRegistry;
import keyaction.KeyActionStore;
import lorvevel.listeners.AncLogHelper;
import mmi.manager.MmiManager;
import packet.DataPacket;

/**
 * Sends the same key-map payload as MmiKeyMapStage, but wrapped by wrapCommand and queued as a
 * DataPacket. The outer exchange expects 0x0D01/93; the inner command carries 0x0A01/91.
 */
public final class MmiKeyMapRelayStage extends BaseMmiStage {
    public final int mode;

    @Override
    public final void enqueueCommands() {
        switch (this.mode) {
            default: {
                // relay is set to true in the constructor, so the encoder flag is always true for
                // this stage.
                KeyActionStore.relay = this.relay;
                KeyActionStore.partner = BaseMmiStage.extendedMode;
                byte[] keymaps = KeyActionStore.serializePeer(KeyActionRegistry.pendingGestures);
                byte[] commandArray = new byte[keymaps.length + 2];
                // two-byte header in front of the encoded key map
                commandArray[0] = (byte) 0xEF;
                commandArray[1] = (byte) 0xF2;
                System.arraycopy(keymaps, 0, commandArray, 2, keymaps.length);

                CommandPacket cmdSetModel = new CommandPacket(
                        (byte) 90,
                        relayRespId,
                        commandArray
                );
                DataPacket cmdData = wrapCommand(cmdSetModel);
                cmdQueue.offer(cmdData);
                // The wrapped packet is stored, so the entry under stageName is the DataPacket and
                // not the inner command.
                cmdMap.put(stageName, cmdData);
                break;
            }
            case 0: {
                KeyActionStore.relay = this.relay;
                KeyActionStore.partner = BaseMmiStage.extendedMode;
                byte[] keymaps = KeyActionStore.serialize(KeyActionRegistry.pendingGestures);
                byte[] commandArray = new byte[keymaps.length + 2];
                // two-byte header in front of the encoded key map
                commandArray[0] = (byte) 0xD6;
                commandArray[1] = (byte) 0xF2;
                System.arraycopy(keymaps, 0, commandArray, 2, keymaps.length);

                CommandPacket cmdSetModel = new CommandPacket(
                        (byte) 90,
                        relayRespId,
                        commandArray
                );
                DataPacket cmdData = wrapCommand(cmdSetModel);
                cmdQueue.offer(cmdData);
                cmdMap.put(stageName, cmdData);
                break;
            }
        }
    }

    public MmiKeyMapRelayStage(MmiManager mmiManager, int mode) {
        super(mmiManager);
        this.mode = mode;
        // Both modes use the same ids and types; only the stage name differs.
        if (mode != 1) {
            stageName = "MmiStageSetKeyMapRelay";
            expectedRespId = 0x0D01;
            expectedRespType = 93;
            relayRespId = 0x0A01;
            relayRespType = 91;
            relay = true;
        } else {
            stageName = "MmiStageSetPeerKeyMapRelay";
            expectedRespId = 0x0D01;
            expectedRespType = 93;
            relayRespId = 0x0A01;
            relayRespType = 91;
            relay = true;
        }
    }

    @Override
    public final void onResponse(int pktType, byte[] pktParams, byte status, int respLength) {
        // Both modes handle the response the same way, including the log text.
        switch (this.mode) {
            default: {
                AncLogHelper.logPacket(new StringBuilder("MmiStageSetKeyMap "), relay ? "Relay" : "", " resp packet: ", "", pktParams, logger, stageName);
                // The match is against the inner relayRespId (0x0A01). The outer 0x0D01 id is not
                // checked here.
                if (pktType != relayRespId) break;
                CommandPacket cmd = (CommandPacket) cmdMap.get(stageName);
                // Because relay is always true here, the listener always receives the PARTNER id.
                listeners.notifyIdle(
                        (relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(),
                        status
                );

                // Only status 0 counts as success. Anything else marks the command NotSend and
                // leaves respSuccess unchanged.
                if (0 == status) {
                    cmd.status = PacketStatus.Success;
                    respSuccess = true;
                    statusCode = 0;
                    break;
                }
                cmd.status = PacketStatus.NotSend;
                break;
            }
            case 0: {
                AncLogHelper.logPacket(new StringBuilder("MmiStageSetKeyMap "), relay ? "Relay" : "", " resp packet: ", "", pktParams, logger, stageName);
                if (pktType != relayRespId) break;
                CommandPacket cmd = (CommandPacket) cmdMap.get(stageName);
                listeners.notifyIdle(
                        (relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(),
                        status
                );

                if (0 == status) {
                    cmd.status = PacketStatus.Success;
                    respSuccess = true;
                    statusCode = 0;
                    break;
                }
                cmd.status = PacketStatus.NotSend;
                break;
            }
        }
    }
}
