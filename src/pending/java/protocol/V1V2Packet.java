package protocol;

import java.util.Objects;

import app.codec2.ByteUtils;
import gaia.plugin.Packet;

/**
 * Bytes 0-1 hold the vendor and bytes 2-3 hold the command word. Everything after byte 3 is the
 * payload, so a wire packet needs at least 4 bytes.
 */
public final class V1V2Packet extends Packet {

    public final int      command;
    public final boolean  hasStatus;
    public final byte[]   payload;
    public final int      extra;
    public final int      hash;

    public V1V2Packet(byte[] bytes) {
        super(ByteUtils.getUint16(0, bytes));

        int commandRaw = ByteUtils.getUint16(2, bytes);

        // Bit 15 (32768) marks a status reply, and the low 15 bits are the command. For example,
        // 0x8005 gives hasStatus true and command 5.
        this.hasStatus = (commandRaw & 32768) > 0;
        this.command   = (commandRaw & 32767);
        this.payload   = ByteUtils.subArray(4, bytes.length - 4, bytes);
        // 256 cannot be a single byte value, so it means "no extra".
        this.extra     = (bytes.length > 4 && this.command == 16387) ? ByteUtils.readUnsigned(4, 0, bytes) : 256;
        // The status bit is left out, so a request and its status reply get the same id.
        this.hash      = Objects.hash(vendor, command);

    }

    public V1V2Packet(int vendor, int command, byte[] data) {
        super(vendor);
        this.hasStatus = false;
        this.command   = command;
        this.payload   = (data == null) ? new byte[0] : data;
        // payload[0] is signed here, so 0xF0 gives -16.
        this.extra     = payload.length >= 1 ? (payload[0]) : 256;
        this.hash      = Objects.hash(vendor, command);

    }

    public V1V2Packet(V1V2Packet source, PacketStatus status) {
        super(source.vendor);
        this.hasStatus = true;
        this.command   = source.command;
        this.payload   = new byte[] { (byte) status.getValue() };
        this.extra     = 256;
        this.hash      = Objects.hash(source.vendor, this.command);
    }

    @Override
    public int getCommand() {
        // Puts bit 15 back for the wire form.
        return hasStatus ? 32768 | command : command;
    }

    @Override
    public int getId() {
        return hash;
    }

    @Override
    public byte[] getPayload() {
        return payload;
    }

    public PacketStatus getStatus() {
        if (hasStatus && payload.length >= 1) {
            return PacketStatus.valueOf(payload[0]);
        }
        return PacketStatus.NO_STATUS;
    }

    @Override
    public String toString() {
        return "V1V2Packet{" +
                ", vendor=" + ByteUtils.intToHex(vendor) +
                ", command=" + ByteUtils.intToHex(command) +
                '}';
    }

}
