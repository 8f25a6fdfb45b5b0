package app.mmi4;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import packet.DataPacket;
import bytes.ByteUtil;

/**
 * {@code MmiStageLeAudioBis} 执行 LE Audio BIS 相关的操作。
 *
 * <p><b>模式（mode）：</b></p>
 * <ul>
 *     <li>1 - 经 partner 转发重置 BIS（MmiStageResetLeAudioBisRelay）</li>
 *     <li>2 - 停止 BIS（MmiStageStopLeAudioBis）</li>
 *     <li>其他 - 获取 BIS 状态（MmiStageGetLeAudioBisState）</li>
 * </ul>
 */
public final class MmiStageLeAudioBis extends MmiStageBase {

    public final int mode;
    public final DeviceRole2 target;

    public MmiStageLeAudioBis(MmiManager mgr, int mode) {
        super(mgr);
        this.mode = mode;
        if(this.mode != 1 && this.mode != 2)
        {
            this.opcode = 0x2208;
            this.stageName = "MmiStageGetLeAudioBisState";
            this.target = DeviceRole2.AGENT;
        }
        else if(this.mode == 1) {
            this.opcode = 0x0d01;
            this.ackOpcode = 0x5d;
            this.relayOpcode = 0x2204;
            this.relayAckOpcode = 0x5b;
            this.relay = true;
            this.stageName = "MmiStageResetLeAudioBisRelay";
            this.target = DeviceRole2.PARTNER;
        }
        else
        {
            this.opcode = 0x2203;
            this.stageName = "MmiStageStopLeAudioBis";
            this.target = DeviceRole2.AGENT;
        }
    }

    @Override
    public final void buildRequest() {
        Map pendingMap = this.responses;
        ConcurrentLinkedQueue commandQueue = this.queue;
        switch (this.mode) {
            case 0: {
                CommandPacket cmd = new CommandPacket((byte) 0x5a,
                                                             this.opcode,null);
                commandQueue.offer(cmd);
                pendingMap.put(this.stageName,cmd);
            }
            break;
            case 1: {
                CommandPacket cmd = new CommandPacket((byte) 0x5a,this.relayOpcode,null);
                DataPacket dp = this.toDataPacket(cmd);
                commandQueue.offer(dp);
                pendingMap.put(this.stageName,dp);
            }
            break;

            default: {
                CommandPacket cmd = new CommandPacket((byte) 0x5a,
                                                             this.opcode,null);
                commandQueue.offer(cmd);
                pendingMap.put(this.stageName,cmd);
            }
            break;
        }


    }

    @Override
    public final void handleResponse(int respCmdId, byte[] respPayload, byte status, int connIndex) {
        CommandPacket pkt;
        switch (this.mode) {
            case 0: {
                short resp_len = ByteUtil.bytesToShort(respPayload[3],respPayload[2]);
                AncLogHelper.logValue("resp length: ",resp_len,this.logger,this.stageName);
                pkt = (CommandPacket) this.responses.get(this.stageName);

                if (status == 0x00) {
                    this.success = true;
                    this.result  = 0;
                    pkt.status = PacketStatus.Success;
                    byte bis_status = respPayload[7];
                    this.dispatcher.notifyDeviceConfig(target,status,bis_status);
                }
                else {
                    this.success = false;
                    this.result  = -1;
                    pkt.status = PacketStatus.NotSend;
                }
            }
            break;
            case 1: {
                short resp_len = ByteUtil.bytesToShort(respPayload[3],respPayload[2]);
                AncLogHelper.logValue("resp length: ",resp_len,this.logger,this.stageName);
                pkt = (CommandPacket) this.responses.get(this.stageName);

                if (status == 0x00) {
                    this.success = true;
                    this.result  = 0;
                    pkt.status = PacketStatus.Success;
                    this.dispatcher.notifyDeviceChanged(this.target,status);

                }
                else {
                    this.success = false;
                    this.result  = -1;
                    pkt.status = PacketStatus.NotSend;
                }
            }
            break;
            default: {
                short resp_len = ByteUtil.bytesToShort(respPayload[3],respPayload[2]);
                AncLogHelper.logValue("resp length: ",resp_len,this.logger,this.stageName);
                pkt = (CommandPacket) this.responses.get(this.stageName);

                if (status == 0x00) {
                    this.success = true;
                    this.result  = 0;
                    pkt.status = PacketStatus.Success;
                    this.dispatcher.notifyDeviceEvent(this.target,status);
                }
                else {
                    this.success = false;
                    this.result  = -1;
                    pkt.status = PacketStatus.NotSend;
                }
            }
            break;

        }
    }
}
