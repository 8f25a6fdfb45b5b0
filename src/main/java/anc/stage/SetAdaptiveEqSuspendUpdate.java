/*
 * Turns adaptive EQ suspend-update on or off through module command 0x900, using module id 26.
 * buildCommand sends the module id and the flag. parseResponse accepts only a 0x900 reply with
 * status 0 at byte 8 and module 26 at bytes 6 and 7, and then reports to the listener manager.
 */
package anc.stage;

import bytes.ByteUtil;
import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.AncManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

public final class SetAdaptiveEqSuspendUpdate extends CommandStage {

    public final short moduleId;
    public final int enableFlag ;

    public SetAdaptiveEqSuspendUpdate(AncManager context, boolean enable) {
        super(context);
        this.moduleId = 26;
        this.name = "AdvancedStageSetAdaptiveEqSuspendUpdateStatus";
        this.cmdId = 0x900;
        this.respType = (byte) 0x5b;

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

        // handleResp has already taken byte 8 as the status for 0x900; this check repeats it and
        // also guards the length.
        if (type == cmdId) {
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

            // A reply that echoes another module, such as 25 from the out-of-ear stage, is
            // rejected with -1.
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

            // data[8] is always 0 here because of the earlier check; the second value is the
            // requested flag.
            manager.notifyAdaptiveEqSuspendUpdateStatus(data[8], (byte)enableFlag);
        }
        else{
            respSuccess = false;
            statusCode = -1;
            cmdPacket.status = PacketStatus.NotSend;

        }
    }
}
