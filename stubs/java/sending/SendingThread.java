package sending;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the GAIA client library's sending thread of a connection: writes the outgoing
 * frames to the link in order. A frame that requires an acknowledgement stays among the awaiting
 * ones while the link takes it. Each frame's callback hears onAcknowledged once the link has taken
 * it, or onCancelled when the link closes before. The write and the acknowledgement happen under
 * the lock that the connection's receiving side also takes, so a reply is never handled before
 * its request has been acknowledged.
 */
public final class SendingThread extends Thread {
    public final SendingQueues queues = new SendingQueues();
    private final OutputStream link;
    private final Object lock;

    public SendingThread(OutputStream link, Object lock) {
        super("GaiaSending");
        setDaemon(true);
        this.link = link;
        this.lock = lock;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                QueuedPacket packet = queues.outgoing.take();
                synchronized (lock) {
                    if (packet.requiresAck)
                        queues.awaiting.add(packet);
                    try {
                        link.write(packet.frame);
                        link.flush();
                    } catch (IOException e) {
                        queues.awaiting.remove(packet);
                        packet.callback.onCancelled();
                        break;
                    }
                    // A frame that clearQueues removed meanwhile is not acknowledged.
                    if (!packet.requiresAck || queues.awaiting.remove(packet))
                        packet.callback.onAcknowledged();
                }
            }
        } catch (InterruptedException e) {
            // closing
        }
        cancelAll();
    }

    /** Cancels every frame still waiting. */
    private void cancelAll() {
        QueuedPacket packet;
        while ((packet = queues.awaiting.poll()) != null)
            packet.callback.onCancelled();
        while ((packet = queues.outgoing.poll()) != null)
            packet.callback.onCancelled();
    }
}
