/*
 * Sends one of two LE Audio BIS sub-group commands to the PARTNER side by wrapping it in a relay
 * packet. The constructor sets expectedRespId and expectedRespType, which are the same in both
 * modes, plus a relayRespId that tells the two apart, and turns relay on. enqueueCommands builds a
 * CommandPacket holding the one-byte group index and passes it through wrapCommand. It then queues
 * the resulting DataPacket and maps it under stageName. onResponse fetches that entry by the same
 * key, records success or failure from the status byte and notifies listeners as PARTNER.
 */
package app.mmi.stage;

import bytes.ByteUtil;
import device.DeviceRole2;
import mmi.manager.MmiManager;
import packet.DataPacket;
import packet2.CommandPacket;
import packet2.PacketStatus;
import lorvevel.listeners.AncLogHelper;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 命令分支集合：combines two relay commands
 * mode 1 → MmiStageScanBroadcastSourceBisRelay
 * 其他   → MmiStagePlayLeAudioBisSubGroupRelay
 */
public final class MmiStageBisSubGroupRelayCommand extends BaseMmiStage {

    /**
     * Not final, unlike in the direct variant, so it can be reassigned after construction; its
     * value is read when enqueueCommands runs.
     */
    public byte groupIndex;
    /**
     * Only 1 selects the scan relay (inner id 0x2200); 0 and every other value select the play
     * relay (inner id 0x2202).
     */
    public final int mode;
    public final DeviceRole2 role = DeviceRole2.PARTNER;

    /**
     * 构造函数
     *
     * @param mmiManager MMI 管理器实例
     */
    public MmiStageBisSubGroupRelayCommand(MmiManager mmiManager, byte groupIndex, int mode) {
        super(mmiManager);
        this.mode = mode;
        switch (mode) {
            // The default label comes first, but switch matching does not depend on label order,
            // so mode 1 still takes its own branch below.
            default: // MmiStagePlayLeAudioBisSubGroupRelay
                // Both branches assign the same expectedRespId and expectedRespType; only
                // relayRespId and stageName differ between modes.
                expectedRespId = 0x0D01;
                expectedRespType = (byte)0x5D;
                relayRespId = 0x2202;
                relayRespType = (byte)0x5B;
                relay = true;
                this.stageName = "MmiStagePlayLeAudioBisSubGroupRelay";
                this.groupIndex = groupIndex;
                break;
            case 1: // MmiStageScanBroadcastSourceBisRelay
                expectedRespId = 0x0D01;
                expectedRespType = (byte)0x5D;
                relayRespId = 0x2200;
                relayRespType = (byte)0x5B;
                relay = true;
                this.stageName = "MmiStageScanBroadcastSourceBisRelay";
                this.groupIndex = groupIndex;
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
            case 0: {// MmiStagePlayLeAudioBisSubGroupRelay
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                stream.write(groupIndex);
                byte[] vals = stream.toByteArray();
                CommandPacket request = new CommandPacket(
                    (byte)0x5A, relayRespId, vals);
                // The wrapped DataPacket, not the inner CommandPacket, is what goes into both the
                // queue and cmdMap.
                DataPacket remoteRequest = wrapCommand(request);
                cmdQueue.offer(remoteRequest);
                cmds.put(stageName, remoteRequest);
            }
                break;
            case 1:// MmiStageScanBroadcastSourceBisRelay
            // Identical to case 0; the branches differ only through relayRespId and stageName,
            // which the constructor set.
            default: {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                stream.write(groupIndex);
                byte[] vals = stream.toByteArray();
                CommandPacket request = new CommandPacket(
                    (byte)0x5A, relayRespId, vals);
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
            case 0: {// MmiStagePlayLeAudioBisSubGroupRelay
                // Bytes 2 and 3 are read for the logged length, so the response needs at least 4
                // bytes.
                AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(respObj[3], respObj[2]), logger, stageName);
                CommandPacket cmdPacket = (CommandPacket) cmds.get(stageName);
                if (fotaFlag == 0) {
                    // ---------- 成功情况 ----------
                    this.respSuccess = true;
                    this.statusCode = 0;                   // 成功
                    cmdPacket.status = PacketStatus.Success;
                    // Mode 0 reports a successful play relay through notifyConnectionState; the
                    // flag here is always 0, because this branch runs only on success.
                    listeners.notifyConnectionState(role, fotaFlag);
                } else {
                    // ---------- 失败情况 ----------
                    this.respSuccess = false;
                    this.statusCode = -1;                  // 失败
                    cmdPacket.status = PacketStatus.NotSend;
                }
            }
                break;
            case 1:// MmiStageScanBroadcastSourceBisRelay
            // Any mode other than 0 reports through notifyDeviceMode, even values above 1 that
            // were set up as the play relay.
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
