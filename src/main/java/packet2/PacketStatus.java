package packet2;

/**
 * What became of a command packet: not sent yet (or not answered), answered with success, or
 * answered with an error.
 */
public enum PacketStatus {
    NotSend,
    Success,
    Error,
    /**
     * Sent, its response not matched to it.
     */
    Sent,
}
