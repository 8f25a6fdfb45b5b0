package racecmd;

import packet2.CommandPacket;

/**
 * The update commands of one device. The variant picks the command: 0 query partition (0x1C00),
 * 1 start transaction (0x1C0A), 2 write state (0x1C06), 3 version (0x1C07), 4 TWS query partition
 * (0x1C10), 5 TWS start transaction (0x1C11), 6 role switch (0x1C14); operands are the payload.
 * The other form asks for the erase status of a range (0x0433).
 */
public class EraseStatusCommand extends CommandPacket {

    public static final int QUERY_PARTITION = 0x1C00;
    public static final int START_TRANSACTION = 0x1C0A;
    public static final int WRITE_STATE = 0x1C06;
    public static final int VERSION = 0x1C07;
    public static final int TWS_QUERY_PARTITION = 0x1C10;
    public static final int TWS_START_TRANSACTION = 0x1C11;
    public static final int ROLE_SWITCH = 0x1C14;
    public static final int ERASE_STATUS = 0x0433;

    public EraseStatusCommand(int variant) {
        this(variant, null);
    }

    public EraseStatusCommand(int variant, byte[] operands) {
        super(TYPE_CMD, idOf(variant), operands);
    }

    /**
     * Erase status: the device answers with one bit per 4 KB block of the range, set when the
     * block is erased.
     */
    public EraseStatusCommand(byte role, byte commandId, byte[] address, byte[] length) {
        super(TYPE_CMD, ERASE_STATUS, new byte[]{commandId, role, address[0], address[1],
                address[2], address[3], length[0], length[1], length[2], length[3]});
        this.address = address;
    }

    static int idOf(int variant) {
        switch (variant) {
            case 0:
                return QUERY_PARTITION;
            case 1:
                return START_TRANSACTION;
            case 2:
                return WRITE_STATE;
            case 3:
                return VERSION;
            case 4:
                return TWS_QUERY_PARTITION;
            case 5:
                return TWS_START_TRANSACTION;
            case 6:
                return ROLE_SWITCH;
            default:
                throw new IllegalArgumentException("variant " + variant);
        }
    }
}
