/*
 * Coordinates an upgrade upload. Requests are queued and sent one at a time through an
 * UploadTransport while UpgradeState is tracked and published. The uploading flag serialises
 * sends: processNextRequest claims it with compareAndSet, and onUploadComplete or a refused send
 * releases it. Device size reports arrive through listeners registered on the ObjectBridge, land
 * in counters.first and counters.second, and feed updateChunkSize, which clamps settings.chunkSize
 * to the available size. Every failure path goes through fail, which resets the queue, enters
 * ABORTING, publishes the error, aborts the processor and disables the connection's reader and
 * writer.
 */
package upgrade2;

import android.util.Log;

import androidx.fragment.app.e0_2;

import app.callback.AeroStateEvent;
import app.controller.DeviceCommand;
import app.controller.UpgradeFeature;
import app.network.ObjectBridge;

import comm.CommunicatorThread;

import command.CommandRequest;

import device.ConnectionState;
import device.QtilConnectionState;
import device.QtilDevice;

import event.bus.EventBroadcaster;
import event.bus.ThreadMode;

import gaia.GaiaClient;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import link.BluetoothConnection;

import listener.FeatureListener;
import listener.PropertyListener;
import listener.QtilListener;
import listener.QtilStateListener;

import model.ChunkSizeType;
import model.UpgradeErrorType;
import model.UpgradeInfo;
import model.UpgradeState;

import processor.UpgradeProcessor;
import processor.UpgradeProcessorListener;

import progress.ChunkConfig;

import property.ButtonAction;
import property.QtilProperty;
import property.SizeInfo;

import queue.SendQueues;

import status.UpgradeStatus;

import stream.StreamReader;
import stream.StreamWriter;

import tailor.TailorConfig;

import util.matrix.ByteMatrix;

public final class UploadManager {
    /**
     * Registered with the bridge in the constructor; used both to dispatch size and error events
     * and to queue UpgradeInfo updates.
     */
    public final UpgradeFeature eventBus;
    /**
     * Drained one request at a time by processNextRequest; reset empties it.
     */
    public final ConcurrentLinkedQueue<UploadRequest> pendingRequests;
    /**
     * True while a request is in flight; a second send cannot start until it is cleared.
     */
    public final AtomicBoolean uploading;
    /**
     * first holds the available size derived in onStatusReceived and second the size set by the
     * property listener; both are set to 254 on disconnect.
     */
    public final SendQueues counters;

    /**
     * May be null; sendRequest then drops the request and releases the uploading flag.
     */
    public UploadTransport transport;

    /**
     * Starts null; setState publishes each real change.
     */
    public UpgradeState state;

    /**
     * Its value is cast to UpgradeProcessor wherever the processor is needed.
     */
    public final TailorConfig stateMachine;

    public final UploadSettings settings;

    public UploadManager(ObjectBridge bridge) {
        this.state = null;
        QtilStateListener connectionListener = new QtilStateListener() {

            @Override
            public final ThreadMode getThreadMode() {
                return ThreadMode.BACKGROUND;
            }

            @Override
            public final void onConnectionError(QtilDevice device, QtilConnectionState state) {
                // A reconnection timeout fails the upgrade only while one is running.
                if (state == QtilConnectionState.RECONNECTION_TIME_OUT) {
                    if (isConnected()) {
                        fail(new e0_2(UpgradeErrorType.RECONNECTION_ERROR));
                    }
                }
            }

            @Override
            public final void onConnectionStateChanged(QtilDevice device, ConnectionState state) {
                // Link changes are ignored unless an upgrade is running.
                if (!isConnected()) return;
                if (state == ConnectionState.DISCONNECTED) {
                    SendQueues s = counters;
                    ((AtomicInteger) s.first).set(254);
                    ((AtomicInteger) s.second).set(254);
                    UpgradeState current = UploadManager.this.state;
                    // A disconnect during VALIDATION is taken as a reboot. The REBOOT and
                    // RECONNECTING guard keeps a later disconnect from overwriting REBOOT with
                    // RECONNECTING.
                    if (current == UpgradeState.VALIDATION) {
                        setState(UpgradeState.REBOOT);
                    } else if (current != UpgradeState.REBOOT && current != UpgradeState.RECONNECTING) {
                        setState(UpgradeState.RECONNECTING);
                    }
                } else if (state == ConnectionState.CONNECTED) {
                    UploadManager.setEnabled(settings.paused);
                }
            }
        };
        QtilListener gaiaListener = new QtilListener() {

            @Override
            public final void onInfo(QtilProperty property, Object value) {
            }

            @Override
            public final ThreadMode getThreadMode() {
                return ThreadMode.BACKGROUND;
            }

            @Override
            public final void onError(QtilProperty property, ButtonAction event) {
                // Only a GAIA_VERSION error fails the upgrade, and it does so even when no upgrade
                // is running, unlike the other listeners.
                if (property == QtilProperty.GAIA_VERSION) {
                    e0_2 error = new e0_2(UpgradeErrorType.GAIA_INITIALISATION_ERROR);
                    fail(error);
                }
            }
        };
        FeatureListener commandListener = new FeatureListener() {

            @Override
            public final void onFeatureUnsupported(CommandRequest request) {
                // Only an unsupported UPGRADE feature matters, and only during an upgrade.
                if (request == CommandRequest.UPGRADE) {
                    if (isConnected()) {
                        fail(new e0_2(UpgradeErrorType.GAIA_INITIALISATION_ERROR));
                    }
                }
            }

            @Override
            public final ThreadMode getThreadMode() {
                return ThreadMode.BACKGROUND;
            }

            @Override
            public final void onError(ButtonAction action) {
                if (isConnected()) {
                    fail(new e0_2(UpgradeErrorType.GAIA_INITIALISATION_ERROR));
                }
            }

            @Override
            public final void onComplete() {
            }
        };
        PropertyListener propertyListener = new PropertyListener() {

            @Override
            public final ThreadMode getThreadMode() {
                return ThreadMode.BACKGROUND;
            }

            @Override
            public final void onInfo(Object object) {
                // Branches on SizeInfo ordinals, so reordering that enum changes behaviour.
                // Ordinal 2 is treated as a status of 254; ordinal 3 fixes counters.second at 250
                // and broadcasts it as DEFAULT; other ordinals are ignored.
                if (object instanceof SizeInfo) {
                    int ordinal = ((SizeInfo) object).ordinal();
                    if (ordinal != 2) {
                        if (ordinal == 3) {
                            ((AtomicInteger) counters.second).set(250);
                            ChunkSizeType type = ChunkSizeType.DEFAULT;
                            EventBroadcaster bus = eventBus;
                            bus.dispatch(new DeviceCommand(250, 1, type));
                        }
                    } else {
                        onStatusReceived(UploadManager.this, 254);
                    }
                }

            }

            @Override
            public final void onSizeReceived(SizeInfo type, int value) {
                switch (type.ordinal()) {
                    case 2:
                        onStatusReceived(UploadManager.this, value);
                        break;
                    case 3:
                        // Same offset as onStatusReceived: a reported 254 gives 250, matching the
                        // fixed value used in onInfo.
                        int cv = value - 3 - 1;
                        ((AtomicInteger) counters.second).set(cv);
                        ChunkSizeType mode = ChunkSizeType.DEFAULT;
                        EventBroadcaster bus = eventBus;
                        bus.dispatch(new DeviceCommand(cv, 1, mode));
                        break;
                }
            }
        };

        // These fields are assigned before any listener is subscribed, so callbacks never see them
        // unset.
        uploading = new AtomicBoolean(false);
        counters = new SendQueues(8);
        pendingRequests = new ConcurrentLinkedQueue<>();
        settings = new UploadSettings();
        eventBus = new UpgradeFeature();

        UploadEventListener uploadEventListener = new UploadEventListener();
        AeroStateEvent telemetry = new AeroStateEvent(8);
        stateMachine =
                new TailorConfig(uploadEventListener, telemetry);
        bridge.register(eventBus);
        bridge.subscribe(connectionListener);
        bridge.subscribe(gaiaListener);
        bridge.subscribe(commandListener);
        bridge.subscribe(propertyListener);
        // Turns off the processor's debug logging at startup.
        AtomicBoolean logFlag = (AtomicBoolean) ((UpgradeProcessor) stateMachine.value).status.logging;
        logFlag.set(false);
        Log.i("UpgradeManager", "Debug logs are now deactivated.");
    }

    /** Listener of the upgrade processor; upload callbacks reach this manager through {@link #outer}. */
    public final class UploadEventListener implements UpgradeProcessorListener {
        public final UploadManager outer = UploadManager.this;

        /**
         * Only marks the state ABORTING; it does not reset the queue or abort the processor. It
         * leaves ABORTING and ABORTED untouched.
         */
        public final void onAbortRequested() {
            UpgradeState current = state;
            UpgradeState aborting = UpgradeState.ABORTING;
            if (current != aborting) {
                UpgradeState aborted = UpgradeState.ABORTED;
                if (current != aborted) {
                    setState(aborting);
                }
            }

        }

        /**
         * reset runs first, so the queue is cleared even when fail does nothing because the state
         * is already ABORTING.
         */
        public final void onError(ByteMatrix error) {
            reset();
            e0_2 failure = new e0_2(error);
            fail(failure);
        }
    }

    /**
     * Static, and acts on whatever connection the shared transport service currently holds; a
     * missing connection, communicator, writer or reader is skipped.
     */
    public static void setEnabled(boolean enabled) {
        BluetoothConnection connection = GaiaClient.getTransportService().manager.connection;
        if (connection != null) {
            CommunicatorThread communicator = connection.communicator;
            if (communicator != null) {
                StreamWriter writer = (StreamWriter) communicator.writer;
                if (writer != null) {
                    writer.enabled = enabled;
                }

                StreamReader reader = (StreamReader) communicator.reader;
                if (reader != null) {
                    reader.enabled = enabled;
                }
            }
        }

    }

    /**
     * Stores status minus 4 as the available size (254 becomes 250), broadcasts it as AVAILABLE
     * and, during an upgrade, recomputes the chunk size from it.
     */
    public static void onStatusReceived(UploadManager uploadManager, int internalStatus) {
        SendQueues queues = uploadManager.counters;
        ((AtomicInteger) queues.first).set(internalStatus - 3 - 1);
        ChunkSizeType type = ChunkSizeType.AVAILABLE;
        int available = ((AtomicInteger) queues.first).get();
        EventBroadcaster bus = uploadManager.eventBus;
        bus.dispatch(new DeviceCommand(available, 1, type));
        if (uploadManager.isConnected()) {
            uploadManager.updateChunkSize();
        }
    }

    /**
     * Reports the processor's upgrading status, not the Bluetooth link state.
     */
    public final boolean isConnected() {
        return ((UpgradeProcessor) this.stateMachine.value).status.isUpgrading();
    }

    public final void onUploadComplete() {
        UpgradeProcessor processor = (UpgradeProcessor) this.stateMachine.value;
        UpgradeStatus status = processor.status;
        // A pending abort request is cleared before abort is called, so it is acted on once.
        if (((AtomicBoolean) status.abortRequested).get()) {
            ((AtomicBoolean) status.abortRequested).set(false);
            processor.abort();
        }

        // When settings.ready is false, uploading stays true and queued requests wait.
        if (this.settings.ready) {
            this.uploading.set(false);
            this.processNextRequest();
        }
    }

    public final void processNextRequest() {
        // The isEmpty check keeps the flag from being claimed when nothing is queued.
        if (!this.pendingRequests.isEmpty() && this.uploading.compareAndSet(false, true)) {
            UploadRequest request = this.pendingRequests.poll();
            if (request != null) {
                this.sendRequest(request);
            } else {
                Log.w("UpgradeHelper", "[processUploadRequest] Unexpected null request.");
            }
        }

    }

    /**
     * Clears the transport, the queue and the in-flight flag together so no stale request is sent
     * later.
     */
    public final void reset() {
        UploadTransport transport = this.transport;
        if (transport != null) {
            transport.reset();
        }

        this.pendingRequests.clear();
        this.uploading.set(false);
    }

    /**
     * Does nothing if already ABORTING, so several listeners failing at once publish one error.
     * reset runs before the state change so nothing more is sent; ABORTED does not block a new
     * failure.
     */
    public final void fail(e0_2 error) {
        UpgradeState state = this.state;
        UpgradeState aborting = UpgradeState.ABORTING;
        if (state != aborting) {
            this.reset();
            this.setState(aborting);
            EventBroadcaster bus = this.eventBus;
            bus.dispatch(new androidx.camera.lifecycle.b_2(25, error));
            ((UpgradeProcessor) this.stateMachine.value).abort();
            setEnabled(false);
        }

    }

    /**
     * The request has already been polled, so when there is no transport or the state is not
     * UPLOAD it is dropped and the flag released for the next call.
     */
    public final void sendRequest(UploadRequest request) {
        UploadTransport transport = this.transport;
        if (transport == null) {
            this.uploading.set(false);
            return;
        }

        UpgradeState state = this.state;
        UpgradeState upload = UpgradeState.UPLOAD;
        if (state != upload) {
            Log.w("UpgradeHelper", "[sendUploadRequest] helper is not in UPLOAD state.");
            this.uploading.set(false);
            return;
        }

        // UploadCallback continues the chain once the transport reports the chunk as sent.
        transport.send(request.data, request.isLastChunk, request.isFirstChunk, new UploadCallback(this, request));
    }

    /**
     * Setting the current state again publishes nothing.
     */
    public final void setState(UpgradeState state) {
        if (state != this.state) {
            this.state = state;
            UpgradeInfo event = UpgradeInfo.ofState(state);
            UpgradeFeature feature = this.eventBus;
            feature.queueUpgrade(event);
        }
    }

    /**
     * Clamps settings.chunkSize against counters.first with a floor of 11. With chunkSize 250, a
     * size of 8 gives 11, 100 gives 100 and 300 gives 250.
     */
    public final void updateChunkSize() {
        int chunkSize = this.settings.chunkSize;
        int bufferSize = ((AtomicInteger) this.counters.first).get();
        Object[] args;
        int size;
        String format;
        if (bufferSize < 11) {
            args = new Object[]{Integer.valueOf(chunkSize), Integer.valueOf(bufferSize)};
            format = "calculateChunkSize: expected length (%1$s) is too small, data length set to: %2$s";
            Log.w("ChunkSize", String.format(format, args));
            size = 11;
        } else if (bufferSize < chunkSize) {
            args = new Object[]{Integer.valueOf(chunkSize), Integer.valueOf(bufferSize)};
            format = "calculateChunkSize: expected length (%1$s) is too big, data length set to: %2$s";
            Log.w("ChunkSize", String.format(format, args));
            size = bufferSize;
        } else {
            size = chunkSize;
        }

        UpgradeProcessor processor = (UpgradeProcessor) this.stateMachine.value;
        ChunkConfig config = processor.chunkConfig;
        // The processor's chunk config is written under its own monitor.
        synchronized (config) {
            config.chunkSize = size;
        }

        ((AtomicInteger) this.counters.first).get();
        EventBroadcaster bus = this.eventBus;
        ChunkSizeType type = ChunkSizeType.SET;
        // Broadcasts the chosen size as SET.
        bus.dispatch(new DeviceCommand(size, 1, type));
    }

    
}
