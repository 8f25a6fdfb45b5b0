package communicator;

import framing.PacketHeader;
import sending.SendingThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Consumer;

/**
 * Stand-in for the GAIA client library's communicator of a connection: reads frames from the link
 * and hands their vendor, command and payload bytes to the receiver, and owns the sending thread
 * (null once closed; read under this object's monitor). onClosed runs when the link ends.
 */
public final class CommunicatorThread extends Thread {
    public SendingThread sendingThread;
    private final InputStream link;
    private final Consumer<byte[]> receiver;
    private final Runnable onClosed;
    private final Object delivery = new Object();

    public CommunicatorThread(InputStream in, OutputStream out, Consumer<byte[]> receiver, Runnable onClosed) {
        super("GaiaCommunicator");
        setDaemon(true);
        this.link = in;
        this.receiver = receiver;
        this.onClosed = onClosed;
        this.sendingThread = new SendingThread(out, delivery);
    }

    @Override
    public void run() {
        synchronized (this) {
            if (sendingThread != null)
                sendingThread.start();
        }
        try {
            PacketHeader.Frame frame;
            while ((frame = PacketHeader.read(link)) != null) {
                synchronized (delivery) {
                    receiver.accept(frame.content);
                }
            }
        } catch (IOException e) {
            // the link is gone
        }
        close();
        onClosed.run();
    }

    /** Stops the sending thread; the frames it still holds are cancelled. */
    public void close() {
        final SendingThread sending;
        synchronized (this) {
            sending = sendingThread;
            sendingThread = null;
        }
        if (sending != null)
            sending.interrupt();
    }
}
