package app.mmi.stage;

import bytes.ByteUtil;
import device.DeviceRole2;
import mmi.manager.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import lorvevel.listeners.AncLogHelper;

import java.io.ByteArrayOutputStream;

public final class MmiStageSelectBroadcastSourceCommand extends BaseMmiStage {
    /**
     * Written to the payload in reverse byte order. It must not be null when commands are
     * enqueued.
     */
    public final byte[] sourceAddress;
    public final byte bisIndex;
    public final byte syncFlag;
    public final DeviceRole2 role = DeviceRole2.AGENT;

    // 构造函数
    public MmiStageSelectBroadcastSourceCommand(MmiManager mmiManager, byte[] sourceAddress, byte bisIndex, byte syncFlag) {
        super(mmiManager);

        expectedRespId = 0x2201;
        this.sourceAddress = sourceAddress;
        this.bisIndex = bisIndex;
        this.syncFlag = syncFlag;

        // stageName differs from the class name. It is the cmdMap key that onResponse reads back.
        this.stageName = "MmiStageSelectLeAudioBroadcastSource";
    }

    // 构建需要发送的命令包列表（源地址按倒序写入）
    @Override
    public final void enqueueCommands() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int i;
        // Reverses the address. A 6-byte address gives an 8-byte payload: address bytes 5 down to
        // 0, then bisIndex, then syncFlag.
        for (i = this.sourceAddress.length; --i >= 0; ) {
            stream.write(this.sourceAddress[i]);
        }
        stream.write(this.bisIndex);
        stream.write(this.syncFlag);
        byte[] vals = stream.toByteArray();
        CommandPacket enableAutoPktBank = new CommandPacket(
            (byte)0x5A, expectedRespId, vals);
        cmdQueue.offer(enableAutoPktBank);
        cmdMap.put(stageName, enableAutoPktBank);
    }

    // 响应回调
    @Override
    public final void onResponse(int respId, byte[] respObj, byte fotaFlag, int reqId) {
        AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(respObj[3], respObj[2]), logger, stageName);
        CommandPacket cmdPacket = (CommandPacket) cmdMap.get(stageName);
        if (fotaFlag == 0) {
            // ---------- 成功情况 ----------
            this.respSuccess = true;
            this.statusCode = 0;                   // 成功
            cmdPacket.status = PacketStatus.Success;
            listeners.notifyDeviceStatus(role, fotaFlag);
        } else {
            // ---------- 失败情况 ----------
            this.respSuccess = false;
            this.statusCode = -1;                  // 失败
            cmdPacket.status = PacketStatus.NotSend;
        }
    }
}
