/*
 * Reads device settings, with one two-byte selector per mode, using opcode 0x2c83 for most modes
 * and 0x901 for share mode. The constructor fixes param, opcode and stageName. buildRequest queues
 * the packet and stores it in the responses map under stageName. handleResponse gets it back by
 * that key, checks the reply layout for the mode, sets the packet status and notifies the
 * dispatcher. Share mode replies use another layout: a module id at bytes 6–7 and their own status
 * at byte 8.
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
 * {@code MmiStageGetDeviceStatus} 按 mode 查询设备的不同状态。
 *
 * <p><b>模式（mode）：</b></p>
 * <ul>
 *     <li>1 - GameMicVolume</li>
 *     <li>2 - ShareMode</li>
 *     <li>3 - SidetoneState</li>
 *     <li>其他 - AutoPowerOffStatus</li>
 * </ul>
 */
public final class MmiStageGetDeviceStatus extends MmiStageBase {

    /**
     * The constructor maps 0 and out-of-range values to auto power off, but in the switches only 0
     * takes that branch, while mode 3 and any other value go to default.
     */
    public final int mode;
    public final short param;

    /**
     * Modes 1 and 2 share param 12, so only the opcode tells their requests apart.
     */
    public MmiStageGetDeviceStatus(MmiManager mgr, int mode) {
        super(mgr);
        this.mode = mode;
        if(this.mode < 1 || this.mode > 3)
        {
            this.param = 1;
            this.stageName = "MmiStageGetAutoPowerOffStatus";
            this.opcode = 0x2c83;
            this.ackOpcode = 0x5b;
        }
        else if(this.mode == 1)
        {
            this.param = 12;
            this.stageName = "MmiStageGetGameMicVolume";
            this.opcode = 0x2c83;
            this.ackOpcode = 0x5b;
        }
        else if(this.mode == 2)
        {
            this.param = 12;
            this.stageName = "MmiStageGetShareMode";
            this.opcode = 0x901;
            this.ackOpcode = 0x5b;
        }
        else
        {
            this.param = 7;
            this.stageName = "MmiStageGetSidetoneState";
            this.opcode = 0x2c83;
            this.ackOpcode = 0x5b;
        }
    }

    @Override
    public final void buildRequest() {
        Map pendingMap = this.responses;
        ConcurrentLinkedQueue commandQueue = this.queue;

        CommandPacket cmd;

        switch (this.mode) {
            case 0: {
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
            case 1: {
                byte[] payload = ByteUtil.shortToBytes(this.param);
                cmd = new CommandPacket((byte) 0x5a,this.opcode,payload);
                commandQueue.offer(cmd);
                pendingMap.put(this.stageName,cmd);
                break;
            }
            case 2: {
                // The literal 12 equals the param the constructor sets for mode 2, so the payload
                // matches this.param.
                short param = 12;
                byte[] payload = ByteUtil.shortToBytes(param);
                cmd = new CommandPacket((byte) 0x5a,this.opcode,payload);
                commandQueue.offer(cmd);
                pendingMap.put(this.stageName,cmd);
                break;
            }
            default: {
                byte[] payload = ByteUtil.shortToBytes(this.param);
                cmd = new CommandPacket((byte) 0x5a,this.opcode,payload);
                commandQueue.offer(cmd);
                pendingMap.put(this.stageName,cmd);
                break;
            }
        }
    }

    @Override
    public final void handleResponse(int respCmdId, byte[] respPayload, byte status, int connIndex) {
        CommandPacket pkt;
        switch (this.mode) {
            case 0: {
                AncLogHelper.logHexBytes("",respPayload,new StringBuilder("resp packet: "),this.logger,this.stageName);

                pkt = (CommandPacket) this.responses.get(this.stageName);

                // Needs 13 bytes because two two-byte fields are read, at indexes 9–10 and 11–12.
                if(respCmdId == this.opcode && respPayload.length >= 13 && respPayload[7] == (byte)(this.param & 0xFF) && respPayload[8] == (byte)(this.param >> 8 & 0xFF)
                ) {
                    int memVal = 0x00;
                    // The bytes are added without masking, yet the sum is zero only when bytes 9
                    // and 10 are both zero. The later cast to byte yields exactly byte 9, because
                    // byte 10 shifted left by 8 leaves the low eight bits unchanged.
                    memVal |= (respPayload[9] + (respPayload[10] << 8));
                    int memSize = 0x00;
                    // Both bytes are masked, giving an unsigned low-then-high value; byte 11 =
                    // 0x2C and byte 12 = 0x01 give 0x012C, which is 300.
                    memSize |=(respPayload[11] & 0xFF)+ (respPayload[12] << 8 & 0xFF00);
                    if(status == 0x00) {
                        pkt.status = PacketStatus.Success;
                        // A zero value reports size 0 whatever bytes 11–12 contain.
                        if(memVal == 0)
                        {
                            this.dispatcher.notifyAutoPowerOffStatus((byte)memVal,0);
                        }
                        else{
                            this.dispatcher.notifyAutoPowerOffStatus((byte)memVal,memSize);
                        }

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
                // The literals 12 and 0 are param 12 in low-then-high order; byte 9 goes to
                // notifyVolumeChanged.
                if(respCmdId == this.opcode && respPayload.length >= 10 && respPayload[7] == 12 && respPayload[8] == 0) {
                    if(status == 0x00) {
                        pkt.status = PacketStatus.Success;
                        this.success       = true;
                        this.dispatcher.notifyVolumeChanged(respPayload[9]);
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

                // Share mode ignores the status argument and takes its result from byte 8. No
                // length check is made, so the payload must hold at least 10 bytes.
                this.logger.d(this.stageName, "resp packet: " + ByteUtil.toHexString("",respPayload));
                if(respCmdId == this.opcode) {
                    // The module id is built from bytes 7 and 6, in that argument order; a reply
                    // with any id other than 12 is ignored and leaves the pending packet as it
                    // was.
                    short moduleID = ByteUtil.bytesToShort(respPayload[7],respPayload[6]);
                    AncLogHelper.logValue("module id = ",moduleID,this.logger,this.stageName);
                    if(moduleID == 12){
                        pkt = (CommandPacket) this.responses.get(this.stageName);
                        if (respPayload[8] == 0) {
                            pkt.status = PacketStatus.Success;
                            this.dispatcher.notifyShareModeState(respPayload[9]);
                        } else {
                            StringBuilder builder = new StringBuilder("status= ");
                            AncLogHelper.logAppended(respPayload[8],builder,this.logger,this.stageName);
                            // This failure marks the packet Error, not NotSend, and sets result -1
                            // without changing success.
                            pkt.status = PacketStatus.Error;
                            this.result = -1;
                        }
                    }
                }
                break;
            }
            default: {
                AncLogHelper.logHexBytes("",respPayload,new StringBuilder("resp packet: "),this.logger,this.stageName);
                pkt = (CommandPacket) this.responses.get(this.stageName);
                // Mode 3 reaches here; its param 7 is what the literals 7 and 0 check, and byte 9
                // goes to notifyMicMode.
                if(respCmdId == this.opcode && respPayload.length >= 10 && respPayload[7] == 7 && respPayload[8] == 0) {
                    if(status == 0x00) {
                        pkt.status = PacketStatus.Success;
                        this.success       = true;
                        this.dispatcher.notifyMicMode(respPayload[9]);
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
