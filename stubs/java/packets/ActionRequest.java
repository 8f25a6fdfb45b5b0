package packets;

import gaia.plugin.Packet;

import java.util.Objects;

/**
 * Stand-in for the GAIA client library's GAIA v3 command that a feature handler sends: vendor, then
 * the command word of feature (7 bits), type 0 (2 bits) and command id (7 bits), then the payload.
 * Its answers share its id.
 */
public final class ActionRequest extends Packet implements PacketSource {
    public final int feature;
    public final int code;
    public final byte[] payload;

    public ActionRequest(int vendor, int feature, int code, byte[] payload) {
        super(vendor);
        this.feature = feature;
        this.code = code;
        this.payload = payload == null ? new byte[0] : payload;
    }

    @Override
    public int getCommand() {
        return (feature << 9) | code;
    }

    @Override
    public byte[] getPayload() {
        return payload;
    }

    @Override
    public int getId() {
        return Objects.hash(vendor, getCommand());
    }
}
