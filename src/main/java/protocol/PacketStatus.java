package protocol;

/**
 * Status byte of a GAIA v1/v2 reply (the first payload byte of a packet with bit 15 of its command
 * set). NO_STATUS stands for a packet that carries none, or a status byte this app doesn't know.
 */
public enum PacketStatus {
    SUCCESS(0),
    COMMAND_NOT_SUPPORTED(1),
    NO_STATUS(-1);

    private final int value;

    PacketStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static PacketStatus valueOf(byte value) {
        for (PacketStatus status : values()) {
            if (status.value == value)
                return status;
        }
        return NO_STATUS;
    }
}
