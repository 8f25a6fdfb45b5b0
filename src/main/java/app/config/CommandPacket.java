/*
 * Immutable holder that pairs a one-byte packet type with header and payload byte arrays, which
 * are stored as passed without copying.
 */
package app.config;

public final class CommandPacket {
    public final byte type;
    public final byte[] header;
    public final byte[] payload;

    public CommandPacket(byte type, byte[] header, byte[] payload) {
        this.type = type;
        this.header = header;
        this.payload = payload;
    }
}
