package gaia;

import android.bluetooth.BluetoothDevice;

import bluetooth.SendCallback;
import communicator.CommunicatorThread;
import feature.FeatureHandler;
import feature.FeatureHandlerGroup;
import framing.PacketHeader;
import gaia.plugin.PluginState;
import gaia.plugin.Worker;
import link.BluetoothConnection;
import link.ForgeEarbuds;
import qtil.QtilConfig;
import sending.QueuedPacket;
import sending.SendingThread;
import sending.SequenceCounter;
import transport.TransportBinding;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the GAIA client library's GAIA manager (GaiaClient.gaiaManager): it connects the
 * link of its configuration to the device, finds the device's GAIA version, starts the registered
 * workers with it (Worker.onStatus) and hands them the received packets of their vendor
 * (Worker.onData); when the link ends, the workers stop. Attached feature handler groups are
 * started and stopped with the link, and their feature handlers get the packets of their vendor and
 * feature (FeatureHandler.onData).
 *
 * Version discovery: the GAIA v3 "get API version" command (vendor 29, command 0); a v1/v2 device
 * refuses it, so then the v1/v2 one (vendor 10, command 0x0300). The answer holds the protocol
 * version, which frames are written with from then on, and the API major version, which is the
 * GAIA version.
 */
public final class GaiaManager {
    public final QtilConfig configuration;
    private final CopyOnWriteArrayList<Worker> workers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<FeatureHandlerGroup<?>> groups = new CopyOnWriteArrayList<>();
    private volatile int gaiaVersion;

    public GaiaManager(QtilConfig configuration) {
        this.configuration = configuration;
    }

    public void register(Worker worker) {
        workers.add(worker);
        if (gaiaVersion != 0)
            start(worker);
    }

    /** Takes a worker off the manager; it hears no more of the link. */
    public void detach(Worker worker) {
        workers.remove(worker);
    }

    /** Starts the group's handlers whenever the link is up, and stops them when it goes down. */
    public void attach(FeatureHandlerGroup<?> group) {
        groups.add(group);
        if (gaiaVersion != 0)
            group.startAll();
    }

    /**
     * Links to the device (the library's connection flow is not in the repo; this is where runs
     * and tests bring the stand-in earbuds in). Returns false if the device can't be reached.
     */
    public boolean connect(ForgeEarbuds device) {
        final TransportBinding binding = configuration.channel;
        final BluetoothConnection connection = new BluetoothConnection(device, this::onReceive, this::onDisconnected);
        if (!connection.connect())
            return false;
        gaiaVersion = 0;
        binding.connection = connection;
        send(ForgeEarbuds.VENDOR_V3, 0x0000, new byte[0]);
        return true;
    }

    /** Links to the earbuds in reach at the device's address; false if none are. */
    public boolean connect(BluetoothDevice device) {
        final ForgeEarbuds earbuds = ForgeEarbuds.IN_REACH.get(device.getAddress());
        return earbuds != null && connect(earbuds);
    }

    /** Stops the workers and ends the link. */
    public void terminate() {
        // The workers and groups stop here first, so the link's own teardown finds them stopped.
        for (Worker worker : workers)
            worker.stopOnce();
        for (FeatureHandlerGroup<?> group : groups)
            group.stopAll();
        final BluetoothConnection connection = (BluetoothConnection) configuration.channel.connection;
        if (connection != null)
            connection.disconnect();
    }

    private void onReceive(byte[] content) {
        final int vendor = ((content[0] & 0xFF) << 8) | (content[1] & 0xFF);
        final int command = ((content[2] & 0xFF) << 8) | (content[3] & 0xFF);
        final byte[] payload = Arrays.copyOfRange(content, 4, content.length);
        if (gaiaVersion == 0) {
            if (vendor == ForgeEarbuds.VENDOR_V3 && command == 0x0100 && payload.length >= 3) {
                onVersion(payload[0] & 0xFF, payload[1] & 0xFF);
            } else if (vendor == ForgeEarbuds.VENDOR_V3 && command == 0x8000) {
                send(ForgeEarbuds.VENDOR_V1V2, 0x0300, new byte[0]);
            } else if (vendor == ForgeEarbuds.VENDOR_V1V2 && command == 0x8300 && payload.length >= 4 && payload[0] == 0) {
                onVersion(payload[1] & 0xFF, payload[2] & 0xFF);
            }
            return;
        }
        for (Worker worker : workers) {
            if (worker.vendor == vendor && worker.state.get() != PluginState.STOPPED)
                worker.onData(content);
        }
        for (FeatureHandlerGroup<?> group : groups) {
            for (Object plugin : group.plugins.values()) {
                if (plugin instanceof FeatureHandler && ((FeatureHandler) plugin).vendor == vendor
                        && ((FeatureHandler) plugin).feature == command >> 9)
                    ((FeatureHandler) plugin).onData(content);
            }
        }
    }

    private void onVersion(int protocolVersion, int apiMajor) {
        configuration.channel.version = protocolVersion;
        gaiaVersion = apiMajor;
        for (Worker worker : workers)
            start(worker);
        for (FeatureHandlerGroup<?> group : groups)
            group.startAll();
    }

    private void start(Worker worker) {
        if (worker.state.compareAndSet(PluginState.STOPPED, PluginState.STARTED))
            worker.onStatus(gaiaVersion);
    }

    private void onDisconnected() {
        configuration.channel.connection = null;
        gaiaVersion = 0;
        for (Worker worker : workers)
            worker.stopOnce();
        for (FeatureHandlerGroup<?> group : groups)
            group.stopAll();
    }

    /** Writes one frame on the link; returns false while nothing is linked. */
    boolean send(int vendor, int command, byte[] payload) {
        final BluetoothConnection connection = (BluetoothConnection) configuration.channel.connection;
        final CommunicatorThread communicator = connection == null ? null : connection.communicator;
        if (communicator == null)
            return false;
        final SendingThread sendingThread;
        synchronized (communicator) {
            sendingThread = communicator.sendingThread;
        }
        if (sendingThread == null)
            return false;
        final byte[] content = new byte[payload.length + 4];
        content[0] = (byte) (vendor >> 8);
        content[1] = (byte) vendor;
        content[2] = (byte) (command >> 8);
        content[3] = (byte) command;
        System.arraycopy(payload, 0, content, 4, payload.length);
        final byte[] frame = PacketHeader.build((int) configuration.channel.version, content);
        sendingThread.queues.outgoing.offer(new QueuedPacket(SequenceCounter.value.incrementAndGet(), frame, false, NO_CALLBACK));
        return true;
    }

    /** The manager's own requests are answered by the device's reply, not by the link. */
    private static final SendCallback NO_CALLBACK = new SendCallback() {
        @Override
        public void onSuspend() {
        }

        @Override
        public void onAcknowledged() {
        }

        @Override
        public void onCancelled() {
        }
    };
}
