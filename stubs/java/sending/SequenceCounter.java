package sending;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the GAIA client library's counter that numbers queued frames (QueuedPacket.id).
 */
public final class SequenceCounter {
    public static final AtomicLong value = new AtomicLong();

    private SequenceCounter() {
    }
}
