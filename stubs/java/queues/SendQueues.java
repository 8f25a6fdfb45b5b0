package queues;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the GAIA client library's holder of a plugin's send bookkeeping: the sequences of
 * its frames still queued on the link (inFlight) and the sends it holds back (deferred).
 * GaiaPlugin builds it with 6, the kind number of this holder in the library; it is the only kind
 * here.
 */
public final class SendQueues {
    public final ConcurrentLinkedQueue<Long> inFlight = new ConcurrentLinkedQueue<>();
    public final ConcurrentLinkedQueue<Object> deferred = new ConcurrentLinkedQueue<>();

    public SendQueues(int kind) {
    }
}
