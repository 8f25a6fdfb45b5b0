/*
 * Sends command 0x0901 with a two-byte zero payload and watches for the matching reply. When the
 * reply reports module 0 with a zero status byte, it copies byte 9 into the shared PEQ data as the
 * module state and marks the stage completed; any other reply is ignored and the stage stays
 * incomplete.
 */
package app.peq;

import app.peq.manager.PeqManager;
import bytes.ByteUtil;
import packet2.CommandPacket;

public final class PeqStageModuleQuery extends PeqCommand {

    public PeqStageModuleQuery(PeqManager peqManager) {
        super(peqManager);
        tag = "";
        commandId = 0x0901;
    }

    @Override
    public CommandPacket createPacket() {
        CommandPacket pkt = new CommandPacket((byte) 0x5A, commandId, null);
        // Both bytes of a zero short are zero, so the payload is two zero bytes whatever byte
        // order shortToBytes uses.
        byte[] byteArray = ByteUtil.shortToBytes((short) 0x00);
        pkt.setPayload(new byte[]{byteArray[0], byteArray[1]});
        return pkt;
    }

    @Override
    public void parsePayload(int groupOpcode, byte[] payload, byte status, int len) {
        logger.d(tag, "rx packet: " + ByteUtil.toHexString("", payload));
        // Replies to other opcodes are logged above but otherwise ignored.
        if (groupOpcode != 0x0901) return;
        if (payload.length < 9) {
            return;
        }
        // A non-zero byte 8 leaves the stage incomplete.
        if (payload[8] != 0) {
            return;
        }
        // The module id is built from bytes 7 and 6, passed in that order; only id 0 stores the
        // state and completes.
        short moduleId = ByteUtil.bytesToShort(payload[7], payload[6]);
        logger.d(tag, "module id = " + moduleId);
        if (moduleId != 0) {
            return;
        } else {
            peqData.moduleState = payload[9];
            completed = true;
        }
    }

}
