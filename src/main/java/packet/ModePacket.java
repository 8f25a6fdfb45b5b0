/*
 * Builds code-90 command packets: the one-argument form picks code 3328 for mode 1 and 3585 for
 * any other mode, and the two-argument form puts the address before the data as two low-byte-first
 * bytes.
 */
package packet;

import packet2.CommandPacket;

public final class ModePacket extends CommandPacket {
    public ModePacket(int mode) {
        super((byte) 90, mode == 1 ? 3328 : 3585, null);
    }

    public ModePacket(int address, byte[] data) {
        super((byte) 90, 2561, null);
        byte[] newPayload = new byte[data.length + 2];
        newPayload[0] = (byte) (address & 0xFF);
        newPayload[1] = (byte) ((address >> 8) & 0xFF);
        System.arraycopy(data, 0, newPayload, 2, data.length);
        setPayload(newPayload);
    }
}
