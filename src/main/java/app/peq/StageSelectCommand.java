/*
 * Selects a stage on the device. createPacket sends a three-byte payload, and parsePayload
 * completes the command when a reply to 2304 carries a zero result byte.
 */
package app.peq;

import app.peq.manager.PeqManager;
import bytes.ByteUtil;
import packet2.CommandPacket;

public final class StageSelectCommand extends PeqCommand {
    public final byte value;
    public StageSelectCommand(PeqManager peqManager, byte v) {
        super(peqManager);
        value = v;
        commandId = 2304;
    }
    @Override
    public final CommandPacket createPacket() {
        final CommandPacket packet = new CommandPacket((byte) 90, commandId, null);
        // A zero-valued 2-byte length field comes before the single value byte.
        byte[] length = ByteUtil.shortToBytes((short) 0);
        byte[] data = new byte[] {
                length[0],
                length[1],
                value
        };
        packet.setPayload(data);
        logger.d(tag, "cmd: " + ByteUtil.toHexString("", data));
        return packet;
    }
    @Override
    public final void parsePayload(int cmdId, byte[] payload, byte status, int testBoxAddr) {
        logger.d(tag, "rx packet: " + ByteUtil.toHexString("", payload));
        if (cmdId != 2304) {
            return;
        }
        // The result sits at offset 8, so the reply must be at least 9 bytes long. A non-zero
        // result leaves the command neither completed nor failed.
        byte result = payload[8];
        if (result != (byte) 0x00) {
            logger.d(tag, "status is not success");
            return;
        }
        completed = true;
    }
}
