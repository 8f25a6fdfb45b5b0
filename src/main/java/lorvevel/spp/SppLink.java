/*
 * Opens an RFCOMM socket to a classic Bluetooth device and passes its events to the registered
 * SppListeners. open only checks its input and returns, while a connect thread does the blocking
 * connect. On success that thread records socket and output, starts the reader thread and reports
 * onSppConnected. The reader thread forwards each chunk it reads, and when reading stops it clears
 * both fields and reports onSppDisconnected. The two volatile fields are the state shared by
 * write, close, initialize and these threads.
 */
package lorvevel.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import connection.ConnectionParams;
import connection.SppConnectionParams;
import lorvevel.physical.PhysicalLink;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A classic Bluetooth RFCOMM link. open connects on a thread of its own; a second thread reads
 * the socket and hands every chunk to the listeners.
 */
public final class SppLink extends PhysicalLink {

    public static final String TAG = "LorvevelSPP";

    public final Context context;
    /**
     * A ConcurrentHashMap lets the worker threads loop over the listeners while others are added
     * or removed, without a ConcurrentModificationException.
     */
    public final SppListenerMgr listenerMgr = new SppListenerMgr();
    public volatile BluetoothSocket socket;
    public volatile OutputStream output;

    public SppLink(Context context) {
        super(0);
        this.context = context;
    }

    @Override
    public int open(ConnectionParams params) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter, a non-SPP parameter type or a null address all give 3001.
        if (!(params instanceof SppConnectionParams) || adapter == null || params.address == null) {
            logger.e(TAG, "error = invalid parameter");
            return 3001;
        }
        // Only a successful connect sets socket, so 3003 means an earlier open has already
        // finished connecting.
        if (socket != null) {
            return 3003;
        }
        final BluetoothDevice device = adapter.getRemoteDevice(params.address);
        final SppConnectionParams spp = (SppConnectionParams) params;
        // The 0 returned here means only that the connect started; its outcome arrives later as
        // onSppConnected or onSppError.
        new Thread(() -> connect(device, spp), "SppConnect").start();
        return 0;
    }

    private void connect(BluetoothDevice device, SppConnectionParams params) {
        BluetoothSocket newSocket = null;
        try {
            newSocket = device.createRfcommSocketToServiceRecord(params.serviceUuid);
            newSocket.connect();
            // Both fields are set before the reader starts and before the listeners hear of it, so
            // a write or initialize called from onSppConnected finds them in place.
            socket = newSocket;
            output = newSocket.getOutputStream();
            final InputStream input = newSocket.getInputStream();
            new Thread(() -> read(input), "SppRead").start();
            for (SppListener listener : listenerMgr.listeners.values()) {
                listener.onSppConnected();
            }
        } catch (IOException | SecurityException e) {
            logger.e(e);
            if (newSocket != null) {
                try {
                    newSocket.close();
                } catch (IOException closeError) {
                    logger.e(closeError);
                }
            }
            for (SppListener listener : listenerMgr.listeners.values()) {
                listener.onSppError();
            }
        }
    }

    private void read(InputStream input) {
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int count = input.read(buffer);
                // A negative count means the stream ended, so the loop stops and the teardown
                // below runs.
                if (count < 0) {
                    break;
                }
                if (count > 0) {
                    // The buffer is reused by the next read, so each listener gets its own copy of
                    // exactly count bytes, for example 5 bytes from a 1024-byte buffer.
                    byte[] chunk = Arrays.copyOf(buffer, count);
                    for (SppListener listener : listenerMgr.listeners.values()) {
                        listener.onSppDataReceived(chunk);
                    }
                }
            }
        } catch (IOException e) {
            logger.d(TAG, "state = read ended: " + e.getMessage());
        }
        // Both fields are cleared before listeners are told, so any write or close that follows
        // returns 3002.
        BluetoothSocket current = socket;
        boolean wasOpen = current != null;
        socket = null;
        output = null;
        if (wasOpen) {
            try {
                current.close();
            } catch (IOException e) {
                logger.e(e);
            }
            for (SppListener listener : listenerMgr.listeners.values()) {
                listener.onSppDisconnected();
            }
        }
    }

    @Override
    public int close() {
        BluetoothSocket current = socket;
        if (current == null) {
            return 3002;
        }
        try {
            // The read thread ends on the closed socket and reports the disconnect.
            current.close();
        } catch (IOException e) {
            logger.e(e);
        }
        return 0;
    }

    @Override
    public int write(byte[] data) {
        // The volatile field is read once into a local, so the reader thread clearing it during
        // this call cannot cause a null dereference.
        OutputStream out = output;
        if (out == null) {
            return 3002;
        }
        try {
            out.write(data);
            out.flush();
            return 0;
        } catch (IOException e) {
            logger.e(e);
            // A failed write returns the same 3002 as a link that is not connected.
            return 3002;
        }
    }

    /**
     * An RFCOMM channel needs no further setup once connected.
     */
    @Override
    public int initialize() {
        if (socket == null) {
            return 3002;
        }
        for (SppListener listener : listenerMgr.listeners.values()) {
            listener.onSppInitialized();
        }
        return 0;
    }

    /**
     * A classic device is connected to directly, so it counts as connectable at once.
     */
    @Override
    public void startCheckConnectable() {
        // Both callbacks run at once on the calling thread, always in this order.
        for (SppListener listener : listenerMgr.listeners.values()) {
            listener.onSppWaitingReady();
        }
        for (SppListener listener : listenerMgr.listeners.values()) {
            listener.onSppReadyToReconnect();
        }
    }

    @Override
    public void stopCheckConnectable() {
    }
}
