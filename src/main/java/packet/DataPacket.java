/*
 * Each constructor passes 90 and its own code to CommandPacket, then sets a payload: none, the
 * given array, data behind a two-byte offset, or another packet's getRaw bytes behind a version's
 * major and minor bytes.
 */
package packet;

import app.fota.data.FirmwareVersion;

import packet2.CommandPacket;

public final class DataPacket extends CommandPacket {
    public DataPacket() {
        super((byte) 90, 3586, null);
    }

    public DataPacket(int offset, byte[] data) {
        super((byte) 90, 2561, null);
        byte[] newPayload = new byte[data.length + 2];
        // The offset is written low byte first and cut to 16 bits, so 0x1234 becomes 0x34, 0x12
        // and any higher bits are lost.
        newPayload[0] = (byte) (offset & 0xFF);
        newPayload[1] = (byte) ((offset >> 8) & 0xFF);
        System.arraycopy(data, 0, newPayload, 2, data.length);
        setPayload(newPayload);
    }

    public DataPacket(byte[] payload) {
        super((byte) 90, 3286, payload);
    }

    public DataPacket(FirmwareVersion version, CommandPacket packet) {
        super((byte) 90, 3329, null);
        byte[] serialized = packet.getRaw((byte) 0);
        byte[] combined = new byte[serialized.length + 2];
        byte[] header = new byte[]{version.majorVersion, version.minorVersion};
        System.arraycopy(header, 0, combined, 0, 2);
        System.arraycopy(serialized, 0, combined, 2, serialized.length);
        setPayload(combined);
    }
}
