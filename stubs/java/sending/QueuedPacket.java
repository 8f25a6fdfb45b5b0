package sending;

import bluetooth.SendCallback;

/**
 * Stand-in for the GAIA client library's frame waiting in a sending thread's queues.
 */
public final class QueuedPacket {
    public final long id;
    public final byte[] frame;
    public final boolean requiresAck;
    public final SendCallback callback;

    public QueuedPacket(long id, byte[] frame, boolean requiresAck, SendCallback callback) {
        this.id = id;
        this.frame = frame;
        this.requiresAck = requiresAck;
        this.callback = callback;
    }
}
