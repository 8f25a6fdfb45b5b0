package gaia;

import android.content.Context;

import device.ConnectionState;
import device.QtilDevice;
import app.types.TouchMode;
import feature.FeatureId;
import features.CurationFeature;
import features.FeatureRequest;
import features.FeatureState;
import features.GainState;
import features.ModeState;
import gaia.plugin.Worker;
import link.ForgeEarbuds;
import listener.EqualizerView2;
import listener.HandsetServiceListener;
import listener.QtilListener;
import listener.QtilStateListener;
import model.ButtonConfig;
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
 * version (basic feature 0, command 5) for the device information subscribers, the audio curation
 * state (feature 8: command 1 ANC feature state, 4 mode, 6 gain) for the audio curation
 * subscribers and the multipoint type (feature 13, command 1) for the handset service subscribers.
 * The earbuds' notifications of these values (the same commands, type 1) reach the same subscribers.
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
        for (int word : new int[] { 8 << 9 | 1, 8 << 9 | 4, 8 << 9 | 6, 13 << 9 | 1 })
            send(new Request<Void, Void, Void>() {
                @Override
                public void run(RequestManager manager, Context context) {
                }

                @Override
                public void onResponse(RequestManager manager, int feature, int id, byte[] payload) {
                    publishValue(feature, id, payload);
                }
            }, word >> 9, word & 0x7F, new byte[0]);
    }

    /** Hands an audio curation or handset service value that the earbuds hold to its subscribers. */
    private void publishValue(int feature, int id, byte[] payload) {
        if (feature == 13 && id == 1 && payload.length > 0) {
            publications.publish(FeatureId.HANDSET_SERVICE, HandsetServiceListener.class,
                    listener -> listener.onFeatureValue(FeatureId.MULTIPOINT_TYPE, TouchMode.valueOf(payload[0])));
            return;
        }
        final ButtonConfig property;
        final Object value;
        if (feature != 8 || payload.length == 0) {
            return;
        } else if (id == 1 && payload.length > 1 && payload[0] == CurationFeature.ANC.value) {
            property = ButtonConfig.AC_FEATURE_STATE;
            value = new FeatureRequest(CurationFeature.ANC, payload[1] == 0 ? FeatureState.DISABLED : FeatureState.ENABLED);
        } else if (id == 4) {
            property = ButtonConfig.MODE;
            value = new ModeState(payload[0] & 0xFF);
        } else if (id == 6 && payload.length > 1) {
            property = ButtonConfig.GAIN;
            value = new GainState(payload[0] & 0xFF, payload[1] & 0xFF);
        } else {
            return;
        }
        publications.publish(FeatureId.AUDIO_CURATION, EqualizerView2.class, listener -> listener.onPropertyChanged(property, value));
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
        if (type == 1)
            publishValue(word >> 9, word & 0x7F, payload);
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
