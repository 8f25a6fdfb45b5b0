package app.mmi.stage;

import packet2.CommandPacket;
import packet2.PacketStatus;
import lorvevel.listeners.AncLogHelper;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import mmi.manager.MmiManager;
import bytes.ByteUtil;

import java.io.ByteArrayOutputStream;

/**
 * Writes an NV key value. The payload is the two bytes of nvId followed by value, e.g. a 3-byte
 * value gives 5 parameter bytes.
 */
public final class MmiNvkeyInfoStage extends BaseMmiStage {
    public final short nvId;
    public final byte[] value;

    {
        expectedRespId = 0x0A0D;
        stageName = "MmiStageSetNvkeyInfo";
    }

    public MmiNvkeyInfoStage(MmiManager mmiManager, short nvId, byte[] value) {
        super(mmiManager);
        this.nvId = nvId;
        this.value = value;
    }

    @Override
    public final void enqueueCommands() {
        // onResponse reads the id back from bytes 8 and 7 with bytesToShort. That pairing must
        // stay consistent with shortToBytes' byte order, or every reply will count as a mismatch.
        byte[] nvIdBytes = ByteUtil.shortToBytes(nvId);
        ByteArrayOutputStream params = new ByteArrayOutputStream();
        for (int i = 0; i < 2; i++) {
            params.write(nvIdBytes[i]);
        }
        for (byte b : value) {
            params.write(b);
        }
        byte[] paramArray = params.toByteArray();

        CommandPacket cmdSetVal = new CommandPacket(
                (byte) 90,
                expectedRespId,
                paramArray
        );

        cmdQueue.offer(cmdSetVal);
        cmdMap.put(stageName, cmdSetVal);
    }

    @Override
    public final void onResponse(int pktType, byte[] pktParams, byte status, int respLength) {
        // A response shorter than 4 bytes throws before the length check below.
        AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(pktParams[3], pktParams[2]), logger, stageName);
        AncLogHelper.logHexBytes("", pktParams, new StringBuilder("resp packet: "), logger, stageName);
        CommandPacket cmd = (CommandPacket) cmdMap.get(stageName);
        // Index 8 is read, so at least 9 bytes are required. The status argument is never
        // consulted; success depends on type, length and a matching id.
        if (pktType == expectedRespId && pktParams.length >= 9) {
            short returnNvId = ByteUtil.bytesToShort(pktParams[8], pktParams[7]);
            // A reply for a different NV id counts as failure and returns without notifying the
            // listener.
            if (nvId != returnNvId) {
                logger.d(stageName, "NV Id does not match. queryNvId=" + nvId + " returnNvId=" + returnNvId);
                this.respSuccess = false;
                statusCode = -1;
                cmd.status = PacketStatus.NotSend;
                return;
            }
            cmd.status = PacketStatus.Success;
            this.respSuccess = true;
            statusCode = 0;
            // Byte 6 of the reply is passed through to the listener as-is.
            listeners.notifyPacket(
                    (relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(),
                    pktParams[6],
                    nvId,
                    this.value
            );
        } else {
            this.respSuccess = false;
            statusCode = -1;
            cmd.status = PacketStatus.NotSend;
        }
    }
}
