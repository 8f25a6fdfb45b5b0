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
            this.cmdId = 0x2208;
            this.name = "MmiStageGetLeAudioBisState";
            this.target = DeviceRole2.AGENT;
        }
        else if(this.mode == 1) {
            this.cmdId = 0x0d01;
            this.moduleId = 0x5d;
            this.relayCmdId = 0x2204;
            this.relayModuleId = 0x5b;
            this.relayEnabled = true;
            this.name = "MmiStageResetLeAudioBisRelay";
            this.target = DeviceRole2.PARTNER;
        }
        else
        {
            this.cmdId = 0x2203;
            this.name = "MmiStageStopLeAudioBis";
            this.target = DeviceRole2.AGENT;
        }
    }

    @Override
    public final void buildRequest() {
        Map pendingMap = this.pending;
        ConcurrentLinkedQueue commandQueue = this.queue;
        switch (this.mode) {
            case 0: {
                CommandPacket cmd = new CommandPacket((byte) 0x5a,
                                                             this.cmdId,null);
                commandQueue.offer(cmd);
                pendingMap.put(this.name,cmd);
            }
            break;
            case 1: {
                CommandPacket cmd = new CommandPacket((byte) 0x5a,this.relayCmdId,null);
                DataPacket dp = this.buildPacket(cmd);
                commandQueue.offer(dp);
                pendingMap.put(this.name,dp);
            }
            break;

            default: {
                CommandPacket cmd = new CommandPacket((byte) 0x5a,
                                                             this.cmdId,null);
                commandQueue.offer(cmd);
                pendingMap.put(this.name,cmd);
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
                AncLogHelper.logValue("resp length: ",resp_len,this.logger,this.name);
                pkt = (CommandPacket) this.pending.get(this.name);

                if (status == 0x00) {
                    this.respOk = true;
                    this.state  = 0;
                    pkt.status = PacketStatus.Success;
                    byte bis_status = respPayload[7];
                    this.listener.onLeAudioBisState(target,status,bis_status);
                }
                else {
                    this.respOk = false;
                    this.state  = -1;
                    pkt.status = PacketStatus.NotSend;
                }
            }
            break;
            case 1: {
                short resp_len = ByteUtil.bytesToShort(respPayload[3],respPayload[2]);
                AncLogHelper.logValue("resp length: ",resp_len,this.logger,this.name);
                pkt = (CommandPacket) this.pending.get(this.name);

                if (status == 0x00) {
                    this.respOk = true;
                    this.state  = 0;
                    pkt.status = PacketStatus.Success;
                    this.listener.onResetLeAudioBisRelay(this.target,status);

                }
                else {
                    this.respOk = false;
                    this.state  = -1;
                    pkt.status = PacketStatus.NotSend;
                }
            }
            break;
            default: {
                short resp_len = ByteUtil.bytesToShort(respPayload[3],respPayload[2]);
                AncLogHelper.logValue("resp length: ",resp_len,this.logger,this.name);
                pkt = (CommandPacket) this.pending.get(this.name);

                if (status == 0x00) {
                    this.respOk = true;
                    this.state  = 0;
                    pkt.status = PacketStatus.Success;
                    this.listener.onStopLeAudioBis(this.target,status);
                }
                else {
                    this.respOk = false;
                    this.state  = -1;
                    pkt.status = PacketStatus.NotSend;
                }
            }
            break;

        }
    }
}
