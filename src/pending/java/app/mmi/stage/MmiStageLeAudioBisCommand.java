package app.mmi.stage;

import bytes.ByteUtil;
import device.DeviceRole2;
import mmi.manager.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import lorvevel.listeners.AncLogHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 命令分支集合：combines three commands
 * mode 1 → MmiStageResetLeAudioBis
 * mode 2 → MmiStageStopLeAudioBis
 * 其他   → MmiStageGetLeAudioBisState
 */
public final class MmiStageLeAudioBisCommand extends BaseMmiStage {

    public final int mode;
    /**
     * Fixed to AGENT: these commands go to the local device without wrapCommand.
     */
    public final DeviceRole2 role = DeviceRole2.AGENT;

    /**
     * 构造函数
     *
     * @param mmiManager MMI 管理器实例
     */
    public MmiStageLeAudioBisCommand(MmiManager mmiManager, int mode) {
        super(mmiManager);
        this.mode = mode;
        // The mode also picks the command id. The request is sent with expectedRespId, so the
        // request and its expected response share one id.
        switch (mode) {
            case 0: // MmiStageGetLeAudioBisState
                expectedRespId = 0x2208;
                this.stageName = "MmiStageGetLeAudioBisState";
                break;
            case 1: // MmiStageResetLeAudioBis
                expectedRespId = 0x2204;
                this.stageName = "MmiStageResetLeAudioBis";
                break;
            case 2: // MmiStageStopLeAudioBis
                expectedRespId = 0x2203;
                this.stageName = "MmiStageStopLeAudioBis";
                break;
            default:
                expectedRespId = 0x2208;
                this.stageName = "MmiStageGetLeAudioBisState";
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
            case 0: {// MmiStageGetLeAudioBisState
                // The packet is queued unwrapped. The same object is stored in cmdMap so
                // onResponse can set its status.
                CommandPacket request = new CommandPacket(
                    (byte)0x5A, expectedRespId, null);
                cmdQueue.offer(request);
                cmds.put(stageName, request);
            }
                break;
            case 1: {// MmiStageResetLeAudioBis
                CommandPacket request = new CommandPacket(
                    (byte)0x5A, expectedRespId, null);
                cmdQueue.offer(request);
                cmds.put(stageName, request);
            }
                break;
            default: {// MmiStageStopLeAudioBis
                CommandPacket request = new CommandPacket(
                    (byte)0x5A, expectedRespId, null);
                cmdQueue.offer(request);
                cmds.put(stageName, request);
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
            case 0: {// MmiStageGetLeAudioBisState
                // The header length is read from bytes 2-3, low byte first, so every response must
                // hold at least 4 bytes.
                AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(respObj[3], respObj[2]), logger, stageName);
                CommandPacket cmdPacket = (CommandPacket) cmds.get(stageName);
                // A non-zero status byte marks failure and leaves the request as NotSend; the
                // callback runs only on success.
                if (fotaFlag == 0) {
                    // ---------- 成功情况 ----------
                    this.respSuccess = true;
                    this.statusCode = 0;                   // 成功
                    cmdPacket.status = PacketStatus.Success;
                    // Byte 7 is read only on success, so a successful response must be at least 8
                    // bytes long.
                    byte Number_Of_Broadcast_Receive_State = respObj[7];
                    listeners.notifyDeviceConfig(role, fotaFlag, Number_Of_Broadcast_Receive_State);
                } else {
                    // ---------- 失败情况 ----------
                    this.respSuccess = false;
                    this.statusCode = -1;                  // 失败
                    cmdPacket.status = PacketStatus.NotSend;
                }
            }
                break;
            case 1: {// MmiStageResetLeAudioBis
                AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(respObj[3], respObj[2]), logger, stageName);
                CommandPacket cmdPacket = (CommandPacket) cmds.get(stageName);
                if (fotaFlag == 0) {
                    // ---------- 成功情况 ----------
                    this.respSuccess = true;
                    this.statusCode = 0;                   // 成功
                    cmdPacket.status = PacketStatus.Success;
                    listeners.notifyDeviceChanged(role, fotaFlag);
                } else {
                    // ---------- 失败情况 ----------
                    this.respSuccess = false;
                    this.statusCode = -1;                  // 失败
                    cmdPacket.status = PacketStatus.NotSend;
                }
            }
                break;
            default: {// MmiStageStopLeAudioBis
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
