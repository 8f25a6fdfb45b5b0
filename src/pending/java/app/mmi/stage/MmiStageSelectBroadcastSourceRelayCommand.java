package app.mmi.stage;

import bytes.ByteUtil;
import device.DeviceRole2;
import mmi.manager.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import lorvevel.listeners.AncLogHelper;

import java.io.ByteArrayOutputStream;

public final class MmiStageSelectBroadcastSourceRelayCommand extends BaseMmiStage {
    public final DeviceRole2 role = DeviceRole2.PARTNER;

    // 构造函数
    public MmiStageSelectBroadcastSourceRelayCommand(MmiManager mmiManager) {
        super(mmiManager);

        // Waits for the 0x0D01/0x5D relay response. relayRespId is the same 0x2201 the local
        // select command sends.
        expectedRespId = 0x0D01;
        expectedRespType = (byte)0x5D;
        relayRespId = 0x2201;
        relayRespType = (byte)0x5B;
        relay = true;

        this.stageName = "MmiStageSelectLeAudioBroadcastSourceRelay";
    }

    // 没有可用的源地址参数，总是抛出 NullPointerException
    @Override
    public final void enqueueCommands() {
        new ByteArrayOutputStream();
        throw null;
    }

    // 响应回调
    @Override
    public final void onResponse(int respId, byte[] respObj, byte fotaFlag, int reqId) {
        // The header length comes from bytes 2-3, low byte first, so responses need at least 4
        // bytes.
        AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(respObj[3], respObj[2]), logger, stageName);
        CommandPacket cmdPacket = (CommandPacket) cmdMap.get(stageName);
        if (fotaFlag == 0) {
            // ---------- 成功情况 ----------
            this.respSuccess = true;
            this.statusCode = 0;                   // 成功
            cmdPacket.status = PacketStatus.Success;
            // Shares the local callback; the PARTNER role marks the relayed result.
            listeners.notifyDeviceStatus(role, fotaFlag);
        } else {
            // ---------- 失败情况 ----------
            this.respSuccess = false;
            this.statusCode = -1;                  // 失败
            cmdPacket.status = PacketStatus.NotSend;
        }
    }
}
