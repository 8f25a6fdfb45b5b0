/*
 * Switches adaptive EQ out-of-ear detection on or off for the directly connected device through
 * module command 0x900, using module id 25. The request carries the module id and a flag. The
 * reply must report status 0 at byte 8 and echo module 25 at bytes 6 and 7; only then is the
 * manager told, with the agent role, about the flag that was requested.
 */
package anc.stage;

import bytes.ByteUtil;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.AncManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

public final class SetAdaptiveEqOutOfEarDetection extends CommandStage {

    public final short moduleId;
    public final DeviceRole2 role;
    public final int enableFlag;

    public SetAdaptiveEqOutOfEarDetection(AncManager context, boolean enable) {
        super(context);
        this.moduleId = 25;
        this.name = "AdvancedStageSetAdaptiveEqOutOfEarDetectionStatus";
        this.cmdId = 0x900;
        this.respType = (byte) 0x5b;
        this.role = DeviceRole2.AGENT;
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

        CommandPacket commandPacket = new CommandPacket((byte) 90, cmdId, payload);
        cmdQueue.offer(commandPacket);
        sentCmds.put(name, commandPacket);
    }

    @Override
    public final void parseResponse(int type, byte[] data, byte pktLen, int status) {
        AncLogHelper.logHexBytes("", data, new StringBuilder("resp packet: "), logger, name);

        CommandPacket cmdPacket = (CommandPacket) sentCmds.get(name);

        boolean handleResp = false;
        if (type == cmdId) {
            // Byte 8 is where handleResp reads the status for 0x900, so only a reply with status 0
            // is examined further; anything else fails with -1.
            if(data.length >= 9 && data[8] == 0) {
                handleResp = true;
            }
        }

        if(handleResp) {
            /*
             * Verify that the response belongs to the module id of the sent command.
             */
            short currentModuleId = ByteUtil.bytesToShort(data[7], data[6]);
            AncLogHelper.logValue("module id = ", currentModuleId, logger, name);

            // A reply for a different module, such as 26, counts as a failure.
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

            // The reported value is the flag that was sent, not one read from the reply.
            manager.notifyAdaptiveEqOutOfEarDetectionStatus(role, (byte)enableFlag);
        }
        else{
            respSuccess = false;
            statusCode = -1;
            cmdPacket.status = PacketStatus.NotSend;

        }
    }
}
