package app.mmi.stage;

import packet2.CommandPacket;
import packet2.PacketStatus;
import device.DeviceRole2;
import registry.KeyActionRegistry;
import keyaction.KeyActionStore;
import lorvevel.listeners.AncLogHelper;
import mmi.manager.MmiManager;
import bytes.ByteUtil;

/**
 * Builds one set command whose payload is an encoded key map. Mode 0 sends the local key map; any
 * other mode takes the peer branch in both enqueueCommands and onResponse.
 */
public final class MmiKeyMapStage extends BaseMmiStage {
    public final int mode;

    @Override
    public final void enqueueCommands() {
        switch (this.mode) {
            default: {
                // These are static fields, so they keep whatever the last stage wrote. Every
                // branch sets them right before encoding.
                KeyActionStore.relay = relay;
                KeyActionStore.partner = BaseMmiStage.extendedMode;
                byte[] keymaps = KeyActionStore.serializePeer(KeyActionRegistry.pendingGestures);
                // The two header bytes come first. For example, a 10-byte key map gives a 12-byte
                // array with the map starting at index 2.
                byte[] commandArray = new byte[keymaps.length + 2];
                // two-byte header in front of the encoded key map
                commandArray[0] = (byte) 0xEF;
                commandArray[1] = (byte) 0xF2;
                System.arraycopy(keymaps, 0, commandArray, 2, keymaps.length);

                CommandPacket cmdSetModel = new CommandPacket(
                        (byte) 90,
                        expectedRespId,
                        commandArray
                );
                cmdQueue.offer(cmdSetModel);
                // onResponse fetches this same packet by stageName, so the key must stay identical
                // between the put and the get.
                cmdMap.put(stageName, cmdSetModel);
                break;
            }
            case 0: {
                KeyActionStore.relay = relay;
                KeyActionStore.partner = BaseMmiStage.extendedMode;
                byte[] keymaps = KeyActionStore.serialize(KeyActionRegistry.pendingGestures);
                byte[] commandArray = new byte[keymaps.length + 2];
                // two-byte header in front of the encoded key map
                commandArray[0] = (byte) 0xD6;
                commandArray[1] = (byte) 0xF2;
                System.arraycopy(keymaps, 0, commandArray, 2, keymaps.length);

                CommandPacket cmdSetModel = new CommandPacket(
                        (byte) 90,
                        expectedRespId,
                        commandArray
                );
                cmdQueue.offer(cmdSetModel);
                cmdMap.put(stageName, cmdSetModel);
                break;
            }
        }
    }

    public MmiKeyMapStage(MmiManager mmiManager, int mode) {
        super(mmiManager);
        this.mode = mode;
        // Both names use response id 0x0A01 and type 91. Only mode 1 gets the peer name.
        if (mode != 1) {
            stageName = "MmiStageSetKeyMap";
            expectedRespId = 0x0A01;
            expectedRespType = 91;
        } else {
            stageName = "MmiStageSetPeerKeyMap";
            expectedRespId = 0x0A01;
            expectedRespType = 91;
        }
    }

    @Override
    public final void onResponse(int pktType, byte[] pktParams, byte status, int respLength) {
        CommandPacket cmd;
        switch (this.mode) {
            default: {
                logger.d(stageName, "MmiStageSetPeerKeyMap " + (relay ? "Relay" : "") + " resp packet: " + ByteUtil.toHexString("", pktParams));
                // A response with any other packet type is ignored, and the command status stays
                // unchanged.
                if (pktType != expectedRespId) break;
                cmd = (CommandPacket) cmdMap.get(stageName);

                // This branch only sets the command status. It neither calls the listener nor sets
                // respSuccess or statusCode.
                if (0 == status) {
                    cmd.status = PacketStatus.Success;
                    break;
                }
                cmd.status = PacketStatus.NotSend;
                break;
            }
            case 0: {
                AncLogHelper.logPacket(new StringBuilder("MmiStageSetKeyMap "), relay ? "Relay" : "", " resp packet: ", "", pktParams, logger, stageName);
                if (pktType != expectedRespId) break;
                cmd = (CommandPacket) cmdMap.get(stageName);
                // The listener is told before the status check, so it hears about failures too.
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
                // A non-zero status marks the command NotSend and leaves respSuccess as it was.
                cmd.status = PacketStatus.NotSend;
                break;
            }
        }
    }
}
