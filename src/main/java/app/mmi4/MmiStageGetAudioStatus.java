/*
 * Builds and interprets status queries that all use opcode 0x2c83, with a two-byte parameter
 * choosing which setting to read. The constructor turns mode into param and stageName.
 * buildRequest encodes param, puts the packet on the shared queue and records it in the responses
 * map under stageName. handleResponse later fetches that packet by the same key, checks that the
 * reply echoes the parameter, sets the packet status and forwards the value read to the
 * dispatcher, so buildRequest must run before any response is handled.
 */
package app.mmi4;

import lorvevel.listeners.AncLogHelper;
import mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import bytes.ByteUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * {@code MmiStageGetAudioStatus} 按 mode 查询设备的不同状态。
 *
 * <p><b>模式（mode）：</b></p>
 * <ul>
 *     <li>1 - GameChatMixRatio</li>
 *     <li>2 - InearEnableStatus</li>
 *     <li>3 - SidetoneLevel</li>
 *     <li>4 - TouchEnableStatus</li>
 *     <li>其他 - AdvancedPassthroughStatus</li>
 * </ul>
 */
public final class MmiStageGetAudioStatus extends MmiStageBase {

    /**
     * Drives both the constructor's choice of param and the branch taken in buildRequest and
     * handleResponse. The constructor treats 0 and any value outside 1–4 as advanced passthrough,
     * but the switches send only 0 to that case, and send 4 and every other value to default.
     */
    public final int mode;
    /**
     * Two-byte selector sent as the request payload and expected back at bytes 7 and 8 of the
     * reply; mode 3, for example, gives 0x06, echoed as 0x06, 0x00.
     */
    public final short param;

    /**
     * The out-of-range test runs first, so 0, negative values and anything above 4 all get param
     * 8; opcode and ackOpcode are the same in every branch.
     */
    public MmiStageGetAudioStatus(MmiManager mgr, int mode) {
        super(mgr);
        this.mode = mode;
        if(this.mode < 1 || this.mode > 4)
        {
            this.param = 8;
            this.stageName = "MmiStageGetAdvancedPassthroughStatus";
            this.opcode = 0x2c83;
            this.ackOpcode = 0x5b;
        }
        else if(this.mode == 1)
        {
            this.param = 0x0b;
            this.stageName = "MmiStageGetGameChatMixRatio";
            this.opcode = 0x2c83;
            this.ackOpcode = 0x5b;
        }
        else if(this.mode == 2)
        {
            this.param = 2;
            this.stageName = "MmiStageGetInearEnableStatus";
            this.opcode = 0x2c83;
            this.ackOpcode = 0x5b;
        }
        else if(this.mode == 3)
        {
            this.param = 0x06;
            this.stageName = "MmiStageGetSidetoneLevel";
            this.opcode = 0x2c83;
            this.ackOpcode = 0x5b;
        }
        else
        {
            this.param = 0;
            this.stageName = "MmiStageGetTouchEnableStatus";
            this.opcode = 0x2c83;
            this.ackOpcode = 0x5b;
        }
    }

    @Override
    public final void buildRequest() {
        // The packet goes into both collections so the reply handler can find it again by
        // stageName.
        Map pendingMap = this.responses;
        ConcurrentLinkedQueue commandQueue = this.queue;

        CommandPacket cmd;

        // Cases 0, 2 and default build the payload by hand, low byte then high byte; cases 1 and 3
        // pass the same short to ByteUtil.shortToBytes instead.
        switch (this.mode) {
            case 0: {
                short param = this.param;
                // For param 8 this gives p_lo 0x08 and p_hi 0x00, so the payload is {0x08, 0x00}.
                byte p_lo = (byte) (param & 0xFF);
                byte p_hi = (byte) (param >> 8 & 0xFF);
                byte[] payload = new byte[2];
                payload[0] = p_lo;
                payload[1] = p_hi;

                cmd = new CommandPacket((byte) 0x5a,this.opcode,payload);
                commandQueue.offer(cmd);
                // handleResponse looks the packet up with this exact key; a second buildRequest
                // replaces the earlier entry.
                pendingMap.put(this.stageName,cmd);
                break;
            }
            case 1: {
                byte[] payload = ByteUtil.shortToBytes(this.param);
                cmd = new CommandPacket((byte) 0x5a,this.opcode,payload);
                commandQueue.offer(cmd);
                pendingMap.put(this.stageName,cmd);
                break;
            }
            case 2: {
                short param = this.param;
                byte p_lo = (byte) (param & 0xFF);
                byte p_hi = (byte) (param >> 8 & 0xFF);
                byte[] payload = new byte[2];
                payload[0] = p_lo;
                payload[1] = p_hi;

                cmd = new CommandPacket((byte) 0x5a,this.opcode,payload);
                commandQueue.offer(cmd);
                pendingMap.put(this.stageName,cmd);
                break;
            }
            case 3: {
                byte[] payload = ByteUtil.shortToBytes(this.param);
                cmd = new CommandPacket((byte) 0x5a,this.opcode,payload);
                commandQueue.offer(cmd);
                pendingMap.put(this.stageName,cmd);
                break;
            }
            default: {
                short param = this.param;
                byte p_lo = (byte) (param & 0xFF);
                byte p_hi = (byte) (param >> 8 & 0xFF);
                byte[] payload = new byte[2];
                payload[0] = p_lo;
                payload[1] = p_hi;

                cmd = new CommandPacket((byte) 0x5a,this.opcode,payload);
                commandQueue.offer(cmd);
                pendingMap.put(this.stageName,cmd);
                break;
            }
        }
    }

    /**
     * A reply counts only if respCmdId equals opcode, the payload is long enough and bytes 7–8
     * echo param. A matching reply with nonzero status marks the packet NotSend and leaves success
     * and result alone. A non-matching reply also sets success false and result -1.
     */
    @Override
    public final void handleResponse(int respCmdId, byte[] respPayload, byte status, int connIndex) {
        CommandPacket pkt;
        switch (this.mode) {
            case 0: {
                AncLogHelper.logHexBytes("",respPayload,new StringBuilder("resp packet: "),this.logger,this.stageName);
                pkt = (CommandPacket) this.responses.get(this.stageName);
                // At least 10 bytes are needed because the value sits at index 9.
                if(respCmdId == this.opcode && respPayload.length >= 10 && respPayload[7] == (byte)(this.param & 0xFF) && respPayload[8] == (byte)(this.param >> 8 & 0xFF)) {
                    if(status == 0x00) {
                        pkt.status = PacketStatus.Success;
                        // Unlike cases 1 and 3, this branch does not set success to true.
                        this.dispatcher.notifyAdvancedPassthroughOnOff(respPayload[9]);
                    } else
                        pkt.status = PacketStatus.NotSend;
                }
                else{
                    pkt.status = PacketStatus.NotSend;
                    this.success = false;
                    this.result  = -1;
                }
                break;
            }
            case 1: {
                AncLogHelper.logHexBytes("",respPayload,new StringBuilder("resp packet: "),this.logger,this.stageName);
                pkt = (CommandPacket) this.responses.get(this.stageName);
                // The literals 11 and 0 are the low and high bytes of param 0x0b.
                if(respCmdId == this.opcode && respPayload.length >= 10 && respPayload[7] == 11 && respPayload[8] == 0) {
                    if(status == 0x00) {
                        pkt.status = PacketStatus.Success;
                        this.success       = true;
                        this.dispatcher.notifyPowerState(respPayload[9]);
                    } else
                        pkt.status = PacketStatus.NotSend;
                }
                else{
                    pkt.status = PacketStatus.NotSend;
                    this.success = false;
                    this.result  = -1;
                }
                break;
            }
            case 2: {
                AncLogHelper.logHexBytes("",respPayload,new StringBuilder("resp packet: "),this.logger,this.stageName);
                pkt = (CommandPacket) this.responses.get(this.stageName);
                if(respCmdId == this.opcode && respPayload.length >= 10 && respPayload[7] == (byte)(this.param & 0xFF) && respPayload[8] == (byte)(this.param >> 8 & 0xFF)) {
                    if(status == 0x00) {
                        pkt.status = PacketStatus.Success;
                        this.dispatcher.notifyIrOnOff(respPayload[9]);
                    } else
                        pkt.status = PacketStatus.NotSend;
                }
                else{
                    pkt.status = PacketStatus.NotSend;
                    this.success = false;
                    this.result  = -1;
                }
                break;
            }
            case 3: {
                AncLogHelper.logHexBytes("",respPayload,new StringBuilder("resp packet: "),this.logger,this.stageName);
                pkt = (CommandPacket) this.responses.get(this.stageName);
                // Needs 11 bytes because a two-byte value is read at indexes 9 and 10; 6 and 0
                // match param 0x06.
                if(respCmdId == this.opcode && respPayload.length >= 11 && respPayload[7] == 6 && respPayload[8] == 0) {
                    if(status == 0x00) {
                        pkt.status = PacketStatus.Success;
                        this.success       = true;
                        // Byte 10 is passed first and byte 9 second, the same higher-index-first
                        // order used for the other two-byte fields in these files.
                        this.dispatcher.notifySlotState(ByteUtil.bytesToShort(respPayload[10],respPayload[9]));
                    } else
                        pkt.status = PacketStatus.NotSend;
                }
                else{
                    pkt.status = PacketStatus.NotSend;
                    this.success = false;
                    this.result  = -1;
                }
                break;
            }
            default: {
                AncLogHelper.logHexBytes("",respPayload,new StringBuilder("resp packet: "),this.logger,this.stageName);
                pkt = (CommandPacket) this.responses.get(this.stageName);
                // Mode 4 arrives here with param 0, so bytes 7 and 8 must both be zero; other
                // modes outside 0–3 arrive with param 8.
                if(respCmdId == this.opcode && respPayload.length >= 10 && respPayload[7] == (byte)(this.param & 0xFF) && respPayload[8] == (byte)(this.param >> 8 & 0xFF)) {
                    if(status == 0x00) {
                        pkt.status = PacketStatus.Success;
                        this.dispatcher.notifyTouchOnOff(respPayload[9]);
                    } else
                        pkt.status = PacketStatus.NotSend;
                }
                else{
                    pkt.status = PacketStatus.NotSend;
                    this.success = false;
                    this.result  = -1;
                }
                break;
            }

        }
    }
}
