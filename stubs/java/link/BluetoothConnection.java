package link;

import bluetooth.Connection;
import communicator.CommunicatorThread;
import device.ConnectionState;

import java.util.function.Consumer;

/**
 * Stand-in for the GAIA client library's RFCOMM connection to a device, here to the stand-in
 * earbuds (ForgeEarbuds) over an in-process byte stream. state is read under this object's
 * monitor; communicator is null while not connected. Received vendor, command and payload bytes go
 * to the receiver; onDisconnected runs when a connected link ends, from either side.
 */
public final class BluetoothConnection implements Connection {
    public final ForgeEarbuds device;
    public ConnectionState state = ConnectionState.DISCONNECTED;
    public volatile CommunicatorThread communicator;
    private final Consumer<byte[]> receiver;
    private final Runnable onDisconnected;
    private LinkPipe toDevice;
    private LinkPipe fromDevice;

    public BluetoothConnection(ForgeEarbuds device, Consumer<byte[]> receiver, Runnable onDisconnected) {
        this.device = device;
        this.receiver = receiver;
        this.onDisconnected = onDisconnected;
    }

    /** Returns false when the earbuds are not reachable (switched off) or already linked. */
    public synchronized boolean connect() {
        if (state == ConnectionState.CONNECTED)
            return true;
        LinkPipe out = new LinkPipe();
        LinkPipe in = new LinkPipe();
        if (!device.accept(out.in, in.out, in::close))
            return false;
        toDevice = out;
        fromDevice = in;
        CommunicatorThread thread = new CommunicatorThread(in.in, out.out, receiver, this::onLinkClosed);
        communicator = thread;
        state = ConnectionState.CONNECTED;
        thread.start();
        return true;
    }

    public void disconnect() {
        final LinkPipe out;
        final LinkPipe in;
        synchronized (this) {
            out = toDevice;
            in = fromDevice;
        }
        // Closing both directions ends the earbuds' reader and this side's communicator, which
        // then runs onLinkClosed.
        if (out != null)
            out.close();
        if (in != null)
            in.close();
    }

    private void onLinkClosed() {
        synchronized (this) {
            if (state != ConnectionState.CONNECTED)
                return;
            state = ConnectionState.DISCONNECTED;
            communicator = null;
            toDevice.close();
            toDevice = null;
            fromDevice = null;
        }
        onDisconnected.run();
    }
}
