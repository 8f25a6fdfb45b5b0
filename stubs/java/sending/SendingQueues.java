package sending;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the GAIA client library's queues of a sending thread: outgoing frames in order,
 * and the frames being written that wait for the link to take them (awaiting).
 */
public final class SendingQueues {
    public final LinkedBlockingQueue<QueuedPacket> outgoing = new LinkedBlockingQueue<>();
    public final ConcurrentLinkedQueue<QueuedPacket> awaiting = new ConcurrentLinkedQueue<>();
}
