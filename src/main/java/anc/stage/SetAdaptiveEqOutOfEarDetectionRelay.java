/*
 * Applies the same out-of-ear setting as the direct stage, but for the partner device. The 0x900
 * module command is wrapped in a DataPacket, and the stage expects it back inside a 0xd01 reply of
 * type 0x5d. relayMode makes the base class strip the outer 8 bytes, so parseResponse sees the
 * inner 0x900 packet and checks its status byte and module id 25; success is reported with the
 * partner role.
 */
package anc.stage;

import bytes.ByteUtil;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.AncManager;
import packet.DataPacket;
import packet2.CommandPacket;
import packet2.PacketStatus;

public final class SetAdaptiveEqOutOfEarDetectionRelay extends CommandStage {

    public final short moduleId;
    public final DeviceRole2 role;
    public final int enableFlag ;

    public SetAdaptiveEqOutOfEarDetectionRelay(AncManager context, boolean enable) {
        super(context);
        this.moduleId = 25;
        this.name = "AdvancedStageSetAdaptiveEqOutOfEarDetectionStatusRelay";
        this.cmdId = 0xd01;
        this.respType = (byte) 0x5d;

        // These identify the inner packet after unwrapping, while cmdId and respType match only
        // the outer envelope.
        this.relayCmdId = 0x900;
        this.relayRespType = (byte) 0x5b;
        this.relayMode = true;

        this.role = DeviceRole2.PARTNER;

        if(enable == true){
            this.enableFlag = 0x01;
        }
        else{
            this.enableFlag = 0x00;
        }
    }

    @Override
    public final void buildCommand() {
        byte[] module_id = ByteUtil.shortToBytes(moduleId);

        byte[] payload = new byte[3];
        payload[0] = module_id[0];
        payload[1] = module_id[1];
        payload[2] = (byte) enableFlag;

        CommandPacket commandPacket = new CommandPacket((byte) 90, 0x900, payload);
        // Wraps the command with the partner's firmware version, or with the default version when
        // none is known.
        DataPacket dataPacket = newResultPacket(commandPacket);

        cmdQueue.offer(dataPacket);
        sentCmds.put(name, dataPacket);
    }

    @Override
    public final void parseResponse(int type, byte[] data, byte pktLen, int status) {
        AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), logger, name);

        CommandPacket cmdPacket = (CommandPacket) sentCmds.get(name);

        boolean handleResp = false;

        // type here is the inner packet's id, because handleResp has already replaced it.
        if (type == 0x900) {
            if(data.length >= 9 && data[8] == 0)
                handleResp = true;
        }

        if(handleResp == true) {
            /*
             * Verify that the response belongs to the module id of the sent command.
             */
            short currentModuleId = ByteUtil.bytesToShort(data[7], data[6]);
            AncLogHelper.logValue("module id = ", currentModuleId, logger, name);

            if (currentModuleId != this.moduleId) {
                //1.如果module id不符
                respSuccess = false;
                statusCode = -1;
                cmdPacket.status = PacketStatus.NotSend;
                return;
            }

            cmdPacket.status = PacketStatus.Success;

            //2.module id相符
            respSuccess = true;
            statusCode = 0;

            // Reports the requested flag, not a value taken from the reply.
            manager.notifyAdaptiveEqOutOfEarDetectionStatus(role, (byte)enableFlag);
        }
        else{
            respSuccess = false;
            statusCode = -1;
            cmdPacket.status = PacketStatus.NotSend;

        }
    }
}
