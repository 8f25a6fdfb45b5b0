package gaia;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import config.TailorConfig;
import gaia.plugin.Worker;
import link.BluetoothConnection;
import link.ForgeEarbuds;
import qtil.QtilConfig;
import transport.TransportBinding;

import java.io.Closeable;

/**
 * Stand-in for the GAIA client library's service (GaiaClientService): the single instance that
 * App creates and the GAIA code reaches statically. It holds the task scheduler and the GAIA
 * manager with its link configuration, the publication manager (subscribers) and the request
 * manager (requests over the link). Frames are written with GAIA protocol version 3 until the
 * device has told its own.
 *
 * App's teardown (onTerminate) reaches the rest: the receiver that ends the link when Bluetooth is
 * switched off, the connection tracker (two workers of the GAIA manager that are STARTED while the
 * link is up), the writer's session, the transport manager that shuts the link.
 */
public final class GaiaClient {
    public static GaiaClient instance;

    public final TailorConfig tailorConfig = new TailorConfig();
    public final GaiaManager gaiaManager = new GaiaManager(new QtilConfig(new TransportBinding(3)));
    public final PublicationManager publicationManager = new PublicationManager();
    public final RequestManager requestManager = new RequestManager(gaiaManager, publicationManager);

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF)
                gaiaManager.terminate();
        }
    };
    public final ConnectionTracker tracker = new ConnectionTracker(gaiaManager);
    public final WriterManager writerManager = new WriterManager();
    public final TransportManager transportManager = new TransportManager(gaiaManager);

    public GaiaClient(Context context) {
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /** The publication manager, which also runs the event broadcasters' tasks. */
    public static PublicationManager getInstance() {
        return getPublicationManager();
    }

    public static TailorConfig getTailorConfig() {
        GaiaClient client = instance;
        if (client == null)
            throw new RuntimeException("GaiaClient.getTailorConfig: must create the GaiaClient first");
        return client.tailorConfig;
    }

    public static PublicationManager getPublicationManager() {
        GaiaClient client = instance;
        if (client == null)
            throw new RuntimeException("GaiaClient.getPublicationManager: must create the GaiaClient first");
        return client.publicationManager;
    }

    /** Follows the link through two workers of the GAIA manager (one per GAIA vendor), STARTED while it is up. */
    public static final class ConnectionTracker {
        public final GaiaManager gaiaManager;
        public final Worker connectionListener;
        public final Worker stateListener;

        ConnectionTracker(GaiaManager gaiaManager) {
            this.gaiaManager = gaiaManager;
            connectionListener = new LinkWorker(ForgeEarbuds.VENDOR_V3, gaiaManager);
            stateListener = new LinkWorker(ForgeEarbuds.VENDOR_V1V2, gaiaManager);
            gaiaManager.register(connectionListener);
            gaiaManager.register(stateListener);
        }

        /** Stops following the link. */
        public void stop() {
            connectionListener.stopOnce();
            stateListener.stopOnce();
        }
    }

    private static final class LinkWorker extends Worker {
        LinkWorker(int vendor, GaiaManager gaiaManager) {
            super(vendor, gaiaManager.configuration.channel);
        }

        @Override
        public void onStatus(int status) {
        }

        @Override
        public void onData(byte[] data) {
        }

        @Override
        public void onStopped() {
        }
    }

    /** Holds the writer of the link's log session; the session is open while something logs to it. */
    public static final class WriterManager {
        public final Writer writer = new Writer();
    }

    public static final class Writer {
        public volatile Closeable session;
    }

    /** Shuts the link down if it is still up. */
    public static final class TransportManager {
        private final GaiaManager gaiaManager;

        TransportManager(GaiaManager gaiaManager) {
            this.gaiaManager = gaiaManager;
        }

        public void shutdown() {
            BluetoothConnection connection = (BluetoothConnection) gaiaManager.configuration.channel.connection;
            if (connection != null)
                connection.disconnect();
        }
    }
}
