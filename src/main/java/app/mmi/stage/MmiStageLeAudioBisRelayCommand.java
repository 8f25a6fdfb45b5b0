/*
 * Relays the same three LE Audio BIS commands (state query, reset and stop) to the PARTNER side.
 * The constructor turns relay on and sets expectedRespId 0x0D01 with type 0x5D in every mode; only
 * relayRespId (0x2208, 0x2204 or 0x2203) varies. enqueueCommands builds a CommandPacket without a
 * payload using relayRespId, wraps it with wrapCommand, then queues the resulting DataPacket and
 * maps it under stageName. onResponse retrieves the entry by the same key and records the outcome
 * from the status byte. On success it notifies listeners as PARTNER through the method tied to the
 * mode.
 */
package app.mmi.stage;

import bytes.ByteUtil;
import device.DeviceRole2;
import mmi.manager.MmiManager;
import packet.DataPacket;
import packet2.CommandPacket;
import packet2.PacketStatus;
import lorvevel.listeners.AncLogHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 命令分支集合：combines three relay commands
 * mode 1 → MmiStageResetLeAudioBisRelay
 * mode 2 → MmiStageStopLeAudioBisRelay
 * 其他   → MmiStageGetLeAudioBisStateRelay
 */
public final class MmiStageLeAudioBisRelayCommand extends BaseMmiStage {

    /**
     * 0, 1 and 2 pick query, reset and stop; the constructor sets up any other value as the query.
     */
    public final int mode;
    /**
     * Role passed to every listener call; the direct variant uses AGENT instead.
     */
    public final DeviceRole2 role = DeviceRole2.PARTNER;

    /**
     * 构造函数
     *
     * @param mmiManager MMI 管理器实例
     */
    public MmiStageLeAudioBisRelayCommand(MmiManager mmiManager, int mode) {
        super(mmiManager);
        this.mode = mode;
        switch (mode) {
            case 0: // MmiStageGetLeAudioBisStateRelay
                // Every branch assigns the same expectedRespId and expectedRespType; only
                // relayRespId and stageName differ between modes.
                expectedRespId = 0x0D01;
                expectedRespType = (byte)0x5D;
                relayRespId = 0x2208;
                relayRespType = (byte)0x5B;
                relay = true;
                this.stageName = "MmiStageGetLeAudioBisStateRelay";
                break;
            case 1: // MmiStageResetLeAudioBisRelay
                expectedRespId = 0x0D01;
                expectedRespType = (byte)0x5D;
                relayRespId = 0x2204;
                relayRespType = (byte)0x5B;
                relay = true;
                this.stageName = "MmiStageResetLeAudioBisRelay";
                break;
            case 2: // MmiStageStopLeAudioBisRelay
                expectedRespId = 0x0D01;
                expectedRespType = (byte)0x5D;
                relayRespId = 0x2203;
                relayRespType = (byte)0x5B;
                relay = true;
                this.stageName = "MmiStageStopLeAudioBisRelay";
                break;
            // An unknown mode gets the query's inner id 0x2208 and stage name.
            default:
                expectedRespId = 0x0D01;
                expectedRespType = (byte)0x5D;
                relayRespId = 0x2208;
                relayRespType = (byte)0x5B;
                relay = true;
                this.stageName = "MmiStageGetLeAudioBisStateRelay";
                break;
        }
    }

    /**
     * 构建需要发送的命令包列表
     */
    @Override
    public final void enqueueCommands() {
        // 根据 mode 分支
        Map cmds = super.cmdMap;
        ConcurrentLinkedQueue cmdQueue = super.cmdQueue;

        switch (mode) {
            case 0: {// MmiStageGetLeAudioBisStateRelay
                    // The inner command is built from relayRespId, for example 0x2204 for mode 1,
                    // and carries no payload.
                    CommandPacket request = new CommandPacket(
                        (byte)0x5A, relayRespId, null);
                    // The wrapped DataPacket, not the inner CommandPacket, is what goes into both
                    // the queue and cmdMap.
                    DataPacket remoteRequest = wrapCommand(request);
                    cmdQueue.offer(remoteRequest);
                    cmds.put(stageName, remoteRequest);
                }
                break;
            case 1: {// MmiStageResetLeAudioBisRelay
                CommandPacket request = new CommandPacket(
                    (byte)0x5A, relayRespId, null);
                DataPacket remoteRequest = wrapCommand(request);
                cmdQueue.offer(remoteRequest);
                cmds.put(stageName, remoteRequest);
            }
                break;
            // Also reached by any mode outside 0 and 1; in that case the relayRespId the
            // constructor set decides the command.
            default: {// MmiStageStopLeAudioBisRelay
                CommandPacket request = new CommandPacket(
                    (byte)0x5A, relayRespId, null);
                DataPacket remoteRequest = wrapCommand(request);
                cmdQueue.offer(remoteRequest);
                cmds.put(stageName, remoteRequest);
            }
                break;
        }
    }

    /**
     * 响应回调
     *
     * @param respId response command ID
     * @param respObj response payload
     * @param fotaFlag parsed status byte
     * @param reqId request ID
     */
    @Override
    public final void onResponse(int respId, byte[] respObj, byte fotaFlag, int reqId) {
        Map cmds = super.cmdMap;

        switch (mode) {
            case 0: {// MmiStageGetLeAudioBisStateRelay
                // Bytes 2 and 3 are read for logging, so the response must hold at least 4 bytes.
                AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(respObj[3], respObj[2]), logger, stageName);
                CommandPacket cmdPacket = (CommandPacket) cmds.get(stageName);
                // Only a status byte of 0 counts as success; any other value sets statusCode to -1
                // and marks the packet NotSend without notifying listeners.
                if (fotaFlag == 0) {
                    // ---------- 成功情况 ----------
                    this.respSuccess = true;
                    this.statusCode = 0;                   // 成功
                    cmdPacket.status = PacketStatus.Success;
                    // As in the non-relay query, byte 7 of the partner's response holds the
                    // number of broadcast receive states.
                    listeners.notifyDeviceConfig(role, fotaFlag, respObj[7]);
                } else {
                    // ---------- 失败情况 ----------
                    this.respSuccess = false;
                    this.statusCode = -1;                  // 失败
                    cmdPacket.status = PacketStatus.NotSend;
                }
            }
                break;
            case 1: {// MmiStageResetLeAudioBisRelay
                AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(respObj[3], respObj[2]), logger, stageName);
                CommandPacket cmdPacket = (CommandPacket) cmds.get(stageName);
                if (fotaFlag == 0) {
                    // ---------- 成功情况 ----------
                    this.respSuccess = true;
                    this.statusCode = 0;                   // 成功
                    cmdPacket.status = PacketStatus.Success;
                    // A successful reset is reported through notifyDeviceChanged, with a flag that
                    // is always 0 at this point.
                    listeners.notifyDeviceChanged(role, fotaFlag);
                } else {
                    // ---------- 失败情况 ----------
                    this.respSuccess = false;
                    this.statusCode = -1;                  // 失败
                    cmdPacket.status = PacketStatus.NotSend;
                }
            }
                break;
            // Mode 2 and every mode other than 0 and 1 report success through notifyDeviceEvent.
            default: {// MmiStageStopLeAudioBisRelay
                AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(respObj[3], respObj[2]), logger, stageName);
                CommandPacket cmdPacket = (CommandPacket) cmds.get(stageName);
                if (fotaFlag == 0) {
                    // ---------- 成功情况 ----------
                    this.respSuccess = true;
                    this.statusCode = 0;                   // 成功
                    cmdPacket.status = PacketStatus.Success;
                    listeners.notifyDeviceEvent(role, fotaFlag);
                } else {
                    // ---------- 失败情况 ----------
                    this.respSuccess = false;
                    this.statusCode = -1;                  // 失败
                    cmdPacket.status = PacketStatus.NotSend;
                }
            }
                break;
        }
    }
}
