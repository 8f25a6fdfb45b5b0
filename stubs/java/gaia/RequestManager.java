package gaia;

import android.content.Context;

import device.ConnectionState;
import device.QtilDevice;
import feature.FeatureId;
import gaia.plugin.Worker;
import link.ForgeEarbuds;
import listener.QtilListener;
import listener.QtilStateListener;
import model.QtilProperty;
import request.Request;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the GAIA client library's request manager (GaiaClient.requestManager): runs requests
 * and carries their GAIA v3 commands (vendor 29) over the GAIA manager's link, handing each answer of
 * the earbuds back to the request that sent the command. A v3 command word is the feature (7 bits),
 * the type (2 bits: 0 command, 2 response, 3 error) and the command id (7 bits).
 *
 * As the library does, it publishes the link coming up and going down to the connection
 * subscribers, and when the link is up it publishes the GAIA version and reads the application
 * version (basic feature 0, command 5) for the device information subscribers.
 */
public final class RequestManager extends Worker {
    public static final int BASIC_FEATURE = 0;
    public static final int APPLICATION_VERSION = 5;
    /** The reason given to onError when a command can't be sent. */
    public static final int NOT_SENT = -1;

    public final PublicationManager publications;
    private final GaiaManager gaiaManager;
    private final Map<Integer, Deque<Request<?, ?, ?>>> awaiting = new HashMap<>();
    private volatile int gaiaVersion;

    public RequestManager(GaiaManager gaiaManager, PublicationManager publications) {
        super(ForgeEarbuds.VENDOR_V3, gaiaManager.configuration.channel);
        this.gaiaManager = gaiaManager;
        this.publications = publications;
        gaiaManager.register(this);
    }

    public void execute(Context context, Request<?, ?, ?> request) {
        request.run(this, context);
    }

    /** Sends one command of the request; its answer goes to the request. */
    public void send(Request<?, ?, ?> request, int feature, int id, byte[] payload) {
        final int word = (feature << 9) | id;
        synchronized (awaiting) {
            awaiting.computeIfAbsent(word, key -> new ArrayDeque<>()).add(request);
        }
        if (!gaiaManager.send(ForgeEarbuds.VENDOR_V3, word, payload)) {
            synchronized (awaiting) {
                awaiting.get(word).removeLastOccurrence(request);
            }
            request.onError(this, feature, id, NOT_SENT);
        }
    }

    /** Drops the requests still waiting for an answer and leaves the GAIA manager (the client's teardown). */
    public void release() {
        synchronized (awaiting) {
            awaiting.clear();
        }
        gaiaManager.detach(this);
    }

    /** Ends the link; the subscribers hear it go down. */
    public void disconnect() {
        gaiaManager.terminate();
    }

    @Override
    public void onStatus(int gaiaVersion) {
        this.gaiaVersion = gaiaVersion;
        publications.publish(FeatureId.CONNECTION, QtilStateListener.class,
                listener -> listener.onConnectionStateChanged(new QtilDevice(), ConnectionState.CONNECTED));
        publications.publish(FeatureId.DEVICE_INFORMATION, QtilListener.class,
                listener -> listener.onInfo(QtilProperty.GAIA_VERSION, gaiaVersion));
        send(new Request<Void, Void, Void>() {
            @Override
            public void run(RequestManager manager, Context context) {
            }

            @Override
            public void onResponse(RequestManager manager, int feature, int id, byte[] payload) {
                String version = new String(payload, StandardCharsets.UTF_8);
                publications.publish(FeatureId.DEVICE_INFORMATION, QtilListener.class,
                        listener -> listener.onInfo(QtilProperty.APPLICATION_VERSION, version));
            }
        }, BASIC_FEATURE, APPLICATION_VERSION, new byte[0]);
    }

    @Override
    public void onData(byte[] content) {
        final int command = ((content[2] & 0xFF) << 8) | (content[3] & 0xFF);
        final byte[] payload = new byte[content.length - 4];
        System.arraycopy(content, 4, payload, 0, payload.length);
        // A device of GAIA v1/v2 answers a v3 command with its own acknowledgement (bit 15 set,
        // status first), which can only refuse it.
        final boolean legacy = gaiaVersion < 3;
        final int type = legacy ? 3 : (command >> 7) & 0x03;
        final int word = (legacy ? command & 0x7FFF : command) & ~0x0180;
        if (type != 2 && type != 3)
            return;
        final Request<?, ?, ?> request;
        synchronized (awaiting) {
            Deque<Request<?, ?, ?>> queue = awaiting.get(word);
            request = queue == null ? null : queue.poll();
        }
        if (request == null)
            return;
        if (type == 2)
            request.onResponse(this, word >> 9, word & 0x7F, payload);
        else
            request.onError(this, word >> 9, word & 0x7F, legacy ? payload[0] : (payload.length > 0 ? payload[0] & 0xFF : 0));
    }

    @Override
    public void onStopped() {
        final Map<Integer, Deque<Request<?, ?, ?>>> dropped;
        synchronized (awaiting) {
            dropped = new HashMap<>(awaiting);
            awaiting.clear();
        }
        for (Map.Entry<Integer, Deque<Request<?, ?, ?>>> entry : dropped.entrySet())
            for (Request<?, ?, ?> request : entry.getValue())
                request.onError(this, entry.getKey() >> 9, entry.getKey() & 0x7F, NOT_SENT);
        publications.publish(FeatureId.CONNECTION, QtilStateListener.class,
                listener -> listener.onConnectionStateChanged(new QtilDevice(), ConnectionState.DISCONNECTED));
    }
}
