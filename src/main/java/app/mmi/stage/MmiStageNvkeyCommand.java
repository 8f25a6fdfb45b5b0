/*
 * Reads an NV item's data by id, or asks the device to reload one, depending on mode. The
 * constructor sets the response id and stage name. enqueueCommands queues one CommandPacket and
 * maps it under stageName. onResponse fetches that packet by the same key, checks the response and
 * updates respSuccess, statusCode and the packet status. For a read, the returned NV id must match
 * the one requested, and the declared data length must fit in the response, before the data bytes
 * and state byte are passed to listeners.
 */
package app.mmi.stage;

import bytes.ByteUtil;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import mmi.manager.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 命令分支集合：combines two commands
 * mode 1 → MmiStageReloadNv
 * 其他   → MmiStageGetNvkeyInfo
 */
public final class MmiStageNvkeyCommand extends BaseMmiStage {

    /**
     * Sent in both modes, and compared with the id echoed back in a read response.
     */
    public final short nvId;
    /**
     * Only 1 selects the reload; 0 and every other value select the read.
     */
    public final int mode;

    /**
     * 构造函数
     *
     * @param mmiManager MMI 管理器实例
     */
    public MmiStageNvkeyCommand(MmiManager mmiManager, short nvId, int mode) {
        super(mmiManager);
        this.mode = mode;
        switch (mode) {
            case 0: // MmiStageGetNvkeyInfo
                expectedRespId = 0x0A0C;
                this.nvId = nvId;
                this.stageName = "MmiStageGetNvkeyInfo";
                break;
            case 1: // MmiStageReloadNv
                stageName = "MmiStageReloadNv";
                this.nvId = nvId;
                expectedRespId = 0x0A09;
                // Only the reload mode sets expectedRespType; the read modes keep whatever value
                // the base class holds.
                expectedRespType = (byte)0x5B;
                break;
            default:
                expectedRespId = 0x0A0C;
                this.nvId = nvId;
                this.stageName = "MmiStageGetNvkeyInfo";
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

        switch (this.mode) {
            // The default label falls through into case 0, so every mode except 1 builds the read
            // request.
            default:
            case 0: {// MmiStageGetNvkeyInfo
                // ---------- NV Id ----------
                byte[] nvIdBytes = ByteUtil.shortToBytes(nvId);
                // ---------- Length (1000) ----------
                short payloadLen = 1000;                 // constant read length
                // The read payload is four bytes: the two shortToBytes bytes of nvId, then the two
                // bytes of the fixed length 1000.
                byte[] lenBytes = ByteUtil.shortToBytes(payloadLen);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                for (int i = 0; i < 2; i++) {
                    stream.write(nvIdBytes[i]);
                }
                for (int i = 0; i < 2; i++) {
                    stream.write(lenBytes[i]);
                }
                byte[] vals = stream.toByteArray();
                CommandPacket request = new CommandPacket(
                    (byte)0x5A, expectedRespId, vals);
                cmdQueue.offer(request);
                cmds.put(stageName, request);
            }
                break;
            case 1: {// MmiStageReloadNv
                // ---------- NV Id ----------
                byte[] nvIdBytes = ByteUtil.shortToBytes(nvId);
                // The reload request carries only the two nvId bytes.
                CommandPacket request = new CommandPacket(
                    (byte)0x5A, expectedRespId, nvIdBytes);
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

        switch (this.mode) {
            default:
            case 0: {// MmiStageGetNvkeyInfo
                // Bytes 2 and 3 are read for logging before any length check, so the response
                // needs at least 4 bytes to get this far.
                AncLogHelper.logValue("resp length: ", ByteUtil.bytesToShort(respObj[3], respObj[2]), logger, stageName);
                AncLogHelper.logHexBytes("", respObj, new StringBuilder("resp packet: "), logger, stageName);
                CommandPacket cmdPacket = (CommandPacket) cmds.get(stageName);
                // resp command id
                int respCmdId = 0x0A0C;
                // A read response is accepted only with id 0x0A0C and at least 11 bytes: bytes 7
                // and 8 hold the NV id, bytes 9 and 10 the data length, and data starts at byte
                // 11.
                if ((respId == respCmdId) && (respObj.length >= 11)) {
                    short returnNvId = ByteUtil.bytesToShort(respObj[8], respObj[7]);
                    if (nvId != returnNvId) {
                        logger.d(stageName, "NV Id does not match. queryNvId=" + nvId + " returnNvId=" + returnNvId);
                        // nv id 不匹配
                        this.respSuccess = false;
                        this.statusCode = -1;                  // 失败
                        cmdPacket.status = PacketStatus.NotSend;
                    } else {
                        // Success is set first and is overturned just below if the length field
                        // does not fit.
                        cmdPacket.status = PacketStatus.Success;
                        this.respSuccess = true;
                        this.statusCode = 0;                   // 成功
                        int nvLen = ByteUtil.bytesToU16(respObj[10], respObj[9]);
                        // The declared length must be positive and no larger than the bytes after
                        // offset 11. For example, a 15-byte response allows nvLen 1 to 4, and
                        // nvLen 5 fails.
                        if (nvLen <= 0 || nvLen > respObj.length - 11) {
                            this.respSuccess = false;
                            this.statusCode = -1;                  // 失败
                            cmdPacket.status = PacketStatus.NotSend;
                        } else {
                            // Only nvLen bytes are copied, so any bytes past the declared length
                            // are ignored.
                            byte[] nvData = new byte[nvLen];
                            System.arraycopy(respObj, 11, nvData, 0, nvLen);
                            // 第 7 个字节是 NV 的当前状态
                            listeners.notifyPacket(relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId(), respObj[6], nvId, nvData);
                        }
                    }
                } else {
                    // A different response id, or a response shorter than 11 bytes, is a failure.
                    this.respSuccess = false;
                    this.statusCode = -1;                  // 失败
                    cmdPacket.status = PacketStatus.NotSend;
                }
            }

                break;
            case 1: {// MmiStageReloadNv
                logger.d(stageName, AncLogHelper.appendStringsAndInt(new StringBuilder("MmiStageReloadNv "), relay ? "Relay" : "", " resp status: ", fotaFlag));
                CommandPacket cmdPacket = (CommandPacket) cmds.get(stageName);
                // The reload result is passed to listeners before the status check, so failures
                // are reported too.
                listeners.notifyOnOffChanged(relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId(), fotaFlag);
                if (fotaFlag == 0) {// SUCCESS
                    cmdPacket.status = PacketStatus.Success;
                    this.respSuccess = true;
                    this.statusCode = 0;                   // 成功
                } else {
                    // On failure only the packet status changes; respSuccess and statusCode keep
                    // whatever values they already held.
                    cmdPacket.status = PacketStatus.NotSend;
                }
            }
                break;
        }
    }
}
