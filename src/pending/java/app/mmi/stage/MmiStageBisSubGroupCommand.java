package app.mmi.stage;

import bytes.ByteUtil;
import device.DeviceRole2;
import mmi.manager.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import lorvevel.listeners.AncLogHelper;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 命令分支集合：combines two commands
 * mode 1 → MmiStageScanBroadcastSourceBis
 * 其他   → MmiStageplayLeAudioBisSubGroup
 */
public final class MmiStageBisSubGroupCommand extends BaseMmiStage {

    /**
     * Sent as the single payload byte in both modes.
     */
    public final byte groupIndex;
    public final int mode;
    public final DeviceRole2 role = DeviceRole2.AGENT;

    /**
     * 构造函数
     *
     * @param mmiManager MMI 管理器实例
     */
    public MmiStageBisSubGroupCommand(MmiManager mmiManager, byte groupIndex, int mode) {
        super(mmiManager);
        this.mode = mode;
        // The command id is also the expected response id, because the request below is sent with
        // expectedRespId.
        switch (mode) {
            case 0: // MmiStageplayLeAudioBisSubGroup
                expectedRespId = 0x2202;
                this.groupIndex = groupIndex;
                this.stageName = "MmiStageplayLeAudioBisSubGroup";
                break;
            case 1: // MmiStageScanBroadcastSourceBis
                expectedRespId = 0x2200;
                this.groupIndex = groupIndex;
                this.stageName = "MmiStageScanBroadcastSourceBis";
                break;
            default:
                expectedRespId = 0x2202;
                this.groupIndex = groupIndex;
                this.stageName = "MmiStageplayLeAudioBisSubGroup";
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
            case 0: {// MmiStageplayLeAudioBisSubGroup
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // write(int) keeps only the low 8 bits, so the payload is exactly one byte.
                stream.write(groupIndex);
                byte[] vals = stream.toByteArray();
                CommandPacket request = new CommandPacket(
                    (byte)0x5A, expectedRespId, vals);
                cmdQueue.offer(request);
                cmds.put(stageName, request);
            }
                break;
            case 1:// MmiStageScanBroadcastSourceBis
            // Mode 1 and any unknown mode take this path. The payload matches mode 0; only the
            // command id set in the constructor differs.
            default: {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                stream.write(groupIndex);
                byte[] vals = stream.toByteArray();
                CommandPacket request = new CommandPacket(
                    (byte)0x5A, expectedRespId, vals);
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
            case 0: {// MmiStageplayLeAudioBisSubGroup
                // The header length comes from bytes 2-3, low byte first, so responses need at
                // least 4 bytes.
                AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(respObj[3], respObj[2]), logger, stageName);
                CommandPacket cmdPacket = (CommandPacket) cmds.get(stageName);
                // A non-zero status marks failure, and the callback is called only on success.
                if (fotaFlag == 0) {
                    // ---------- 成功情况 ----------
                    this.respSuccess = true;
                    this.statusCode = 0;                   // 成功
                    cmdPacket.status = PacketStatus.Success;
                    listeners.notifyConnectionState(role, fotaFlag);
                } else {
                    // ---------- 失败情况 ----------
                    this.respSuccess = false;
                    this.statusCode = -1;                  // 失败
                    cmdPacket.status = PacketStatus.NotSend;
                }
            }
                break;
            case 1:// MmiStageScanBroadcastSourceBis
            default: {
                AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(respObj[3], respObj[2]), logger, stageName);
                CommandPacket cmdPacket = (CommandPacket) cmds.get(stageName);
                if (fotaFlag == 0) {
                    // ---------- 成功情况 ----------
                    this.respSuccess = true;
                    this.statusCode = 0;                   // 成功
                    cmdPacket.status = PacketStatus.Success;
                    listeners.notifyDeviceMode(role, fotaFlag);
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
