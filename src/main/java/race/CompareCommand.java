package race;

import packet2.CommandPacket;

/**
 * The update commands that address both earbuds of a pair. The variant picks the command:
 * 1 query state (0x1C04), 2 agent channel (0x1C05), 3 TWS commit (0x1C13), 4 TWS query state
 * (0x1C12), 5 TWS write state (0x1C16), 6 battery of one side (0x1C1E); operands are the payload.
 * The other forms are the partition compare (0x0431) and the erase of one block on each side
 * (0x0432).
 */
public class CompareCommand extends CommandPacket {

    public static final int QUERY_STATE = 0x1C04;
    public static final int AGENT_CHANNEL = 0x1C05;
    public static final int TWS_COMMIT = 0x1C13;
    public static final int TWS_QUERY_STATE = 0x1C12;
    public static final int TWS_WRITE_STATE = 0x1C16;
    public static final int BATTERY = 0x1C1E;
    public static final int COMPARE = 0x0431;
    public static final int TWS_ERASE = 0x0432;

    public CompareCommand(int variant) {
        this(variant, null);
    }

    public CompareCommand(int variant, byte[] operands) {
        super(TYPE_CMD, idOf(variant), operands);
    }

    /**
     * Compare: the device answers with the SHA-256 digest of length bytes at address on the
     * given side.
     */
    public CompareCommand(byte role, byte commandId, byte[] address, byte[] length) {
        super(TYPE_CMD, COMPARE, join(new byte[]{commandId, role}, address, length));
        this.address = address;
    }

    /**
     * Erase on both sides: command id, erase length and address for the agent, then the same for
     * the partner.
     */
    public CompareCommand(byte agentCommandId, byte[] agentLength, byte[] agentAddress,
                          byte partnerCommandId, byte[] partnerLength, byte[] partnerAddress) {
        super(TYPE_CMD, TWS_ERASE, join(new byte[]{agentCommandId}, agentLength, agentAddress,
                new byte[]{partnerCommandId}, partnerLength, partnerAddress));
        this.address = agentAddress;
    }

    static int idOf(int variant) {
        switch (variant) {
            case 1:
                return QUERY_STATE;
            case 2:
                return AGENT_CHANNEL;
            case 3:
                return TWS_COMMIT;
            case 4:
                return TWS_QUERY_STATE;
            case 5:
                return TWS_WRITE_STATE;
            case 6:
                return BATTERY;
            default:
                throw new IllegalArgumentException("variant " + variant);
        }
    }

    static byte[] join(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] out = new byte[length];
        int pos = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, pos, part.length);
            pos += part.length;
        }
        return out;
    }
}
