package app.mmi.stage;

import bytes.ByteUtil;
import device.DeviceRole2;
import gesture.GestureEntry;
import keyaction.KeyActionStore;
import registry.KeyActionRegistry;
import mmi.manager.MmiManager;
import packet.DataPacket;
import packet2.CommandPacket;
import packet2.PacketStatus;
import lorvevel.listeners.AncLogHelper;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 命令分支集合：combines three relay commands
 * mode 1 → MmiStageResumeDspRelay
 * mode 2 → MmiStageSuspendDspRelay
 * 其他   → MmiStageGetKeyMapRelay
 */
public final class MmiStageKeyMapDspCommand extends BaseMmiStage {

    /**
     * Read by the constructor, enqueueCommands and onResponse, and each of them switches on it
     * separately.
     */
    public final int mode;

    /**
     * 构造函数
     *
     * @param mmiManager MMI 管理器实例
     */
    public MmiStageKeyMapDspCommand(MmiManager mmiManager, int mode) {
        super(mmiManager);
        this.mode = mode;
        // Every branch expects the 0x0D01/0x5D relay response and sets relay. Only relayRespId and
        // stageName differ between branches.
        switch (mode) {
            case 0: // MmiStageGetKeyMapRelay
                expectedRespId  = 0x0D01;
                expectedRespType = (byte)0x5D;
                this.relayRespId   = 0x0A00;
                this.relayRespType = (byte)0x5B;
                this.relay = true;
                this.stageName = "MmiStageGetKeyMapRelay";
                break;
            case 1: // MmiStageResumeDspRelay
                expectedRespId  = 0x0D01;
                expectedRespType = (byte)0x5D;
                this.relayRespId   = 0x0E02;
                this.relayRespType = (byte)0x5B;
                this.relay = true;
                this.stageName = "MmiStageResumeDspRelay";
                break;
            case 2: // MmiStageSuspendDspRelay
                expectedRespId  = 0x0D01;
                expectedRespType = (byte)0x5D;
                this.relayRespId   = 0x0E01;
                this.relayRespType = (byte)0x5B;
                this.relay = true;
                this.stageName = "MmiStageSuspendDspRelay";
                break;
            default: // MmiStageGetKeyMapRelay
                expectedRespId  = 0x0D01;
                expectedRespType = (byte)0x5D;
                this.relayRespId   = 0x0A00;
                this.relayRespType = (byte)0x5B;
                this.relay = true;
                this.stageName = "MmiStageGetKeyMapRelay";
                break;
        }
    }

    @Override
    public final void enqueueCommands() {
        // 根据 mode 分支
        Map cmds = super.cmdMap;
        ConcurrentLinkedQueue cmdQueue = super.cmdQueue;

        switch (mode) {
            case 0: {// MmiStageGetKeyMapRelay
                // The request payload is four bytes: the two bytes of this id, then the two bytes
                // of the length 100, both in shortToBytes order.
                byte[] idBytes = ByteUtil.shortToBytes((short) -3370);
                byte[] lengthBytes = ByteUtil.shortToBytes((short) 100);
                byte[] keyMapPayload = {idBytes[0], idBytes[1], lengthBytes[0], lengthBytes[1]};
                CommandPacket keyMapCommand =
                new CommandPacket((byte)0x5A, 0x0A00, keyMapPayload);
                // The inner command is wrapped before queueing, so the queue and cmdMap hold the
                // wrapper, not keyMapCommand.
                DataPacket relayRespKeyMap = wrapCommand(keyMapCommand);
                cmdQueue.offer(relayRespKeyMap);
                cmds.put(stageName, relayRespKeyMap);
            }
                break;
            case 1: {// MmiStageResumeDspRelay
                CommandPacket resumeDspCommand =
                    new CommandPacket((byte)0x5A, relayRespId, null);
                DataPacket relayRespResumeDsp = wrapCommand(resumeDspCommand);
                cmdQueue.offer(relayRespResumeDsp);
                cmds.put(stageName, relayRespResumeDsp);
            }
                break;
            default: {// MmiStageSuspendDspRelay
                CommandPacket suspendDspCommand =
                    new CommandPacket((byte)0x5A, relayRespId, null);
                DataPacket relayRespSuspendDsp = wrapCommand(suspendDspCommand);
                cmdQueue.offer(relayRespSuspendDsp);
                cmds.put(stageName, relayRespSuspendDsp);
            }
                break;
        }
    }

    @Override
    public final void onResponse(int respId, byte[] respObj, byte fotaFlag, int reqId) {
        Map cmds = super.cmdMap;

        switch (mode) {
            case 0: {// MmiStageGetKeyMapRelay
                AncLogHelper.logPacket(new StringBuilder("MmiStageGetKeyMap "), relay ? "Relay" : "", " resp packet: ", "", respObj,
                        logger, stageName);
                // Only a 0x0A00 response of at least 8 bytes marks the stage successful. Any other
                // response leaves respSuccess and statusCode unchanged.
                if (respId == 0x0A00) {
                    if (respObj.length >= 8) {
                        // 解析 length：小端序，byteIn[6]=低字节，byteIn[7]=高字节
                        short length2 = ByteUtil.bytesToShort(respObj[7], respObj[6]);
                        AncLogHelper.logValue("MmiStageGetKeyMap resp length: ", length2, logger, stageName);
                        // A zero length means the device holds no key settings. The default map is
                        // used instead and reported the same way as parsed data.
                        if (length2 == 0) {
                            logger.d(stageName, "It doesn't exist key action setting.");
                            // These static fields are written right before each build call in both
                            // branches. Every stage that uses the store shares them.
                            KeyActionStore.relay = relay;
                            KeyActionStore.partner = extendedMode;

                            ArrayList<GestureEntry> tempGestureEntries = KeyActionStore.loadDefaults();
                            // Entries are appended to the shared cache, and nothing here clears
                            // what earlier responses added.
                            for (GestureEntry entry : tempGestureEntries) {
                                KeyActionRegistry.currentGestures.add(entry);
                            }

                            // Every constructor branch sets relay, so this reports the partner id
                            // unless relay is changed afterwards.
                            listeners.notifyList(relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId(), tempGestureEntries);
                        } else {
                            // 去掉前 8 个字节，剩下的是按键映射数据
                            byte[] keyMapData = new byte[respObj.length - 8];
                            // Everything after the 8-byte header is copied whatever length2 says.
                            // A 20-byte response yields 12 bytes of key-map data.
                            System.arraycopy(respObj, 8, keyMapData, 0, respObj.length - 8);

                            KeyActionStore.relay = relay;
                            KeyActionStore.partner = extendedMode;

                            ArrayList<GestureEntry> tempGestureEntries = KeyActionStore.parse(keyMapData);
                            for (GestureEntry entry : tempGestureEntries) {
                                KeyActionRegistry.currentGestures.add(entry);
                            }

                            listeners.notifyList(relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId(), tempGestureEntries);
                        }
                        ((CommandPacket) cmds.get(stageName)).status = PacketStatus.Success;
                        this.respSuccess = true;
                        this.statusCode = 0;
                    }
                }
            }
                break;
            case 1: {// MmiStageResumeDspRelay
                // The header length sits in bytes 2-3, low byte first, so the response must hold
                // at least 4 bytes.
                AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(respObj[3], respObj[2]), logger, stageName);
                CommandPacket cmdPacket = (CommandPacket) cmds.get(stageName);
                // Success is recorded without checking fotaFlag; the flag is only passed on to the
                // callback.
                this.respSuccess = true;
                this.statusCode = 0;
                cmdPacket.status = PacketStatus.Success;

                listeners.notifyLinkState(relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId(), fotaFlag);
            }
                break;
            default: {// MmiStageSuspendDspRelay
                AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(respObj[3], respObj[2]), logger, stageName);
                CommandPacket cmdPacket = (CommandPacket) cmds.get(stageName);
                this.respSuccess = true;
                this.statusCode = 0;
                cmdPacket.status = PacketStatus.Success;

                listeners.notifyPairState(relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId(), fotaFlag);
            }
                break;
        }
    }
}
