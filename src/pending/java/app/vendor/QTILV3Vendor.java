package app.vendor;

import android.util.Log;

import app.network.ObjectBridge;

import gaia.vendor.BaseVendor;
import gaia.vendor.RequestEntry;

import gaia.message.GaiaMessage;

import event.bus.EventBroadcaster;

import gaia.request.CommandRequest;

import gaia.plugin.GaiaPlugin;

import upgrade.PendingAction;

import gaia.feature.DeviceInformationSubscriber;
import gaia.feature.FeatureHandler;
import gaia.feature.FeatureRequest;
import gaia.feature.FeatureSender;

import java.util.Collection;

import gaia.store.FeatureStore;

import app.callback.MultiDispatchListener;

import app.controller.FeatureCommand;
import app.controller.FeaturesFeature;

import model.ButtonAction;

import transport.TransportBinding;

/**
 * Worker for QTIL GAIA v3 devices.
 *
 * Messages for the feature handler's feature are passed to it; all others go
 * to the registered requests. If fetching the supported features fails, the
 * feature handler is stopped and an error event is dispatched.
 */
public final class QTILV3Vendor extends BaseVendor implements Vendor {
    public final ObjectBridge listener;
    public final FeatureStore featureStore;
    public final FeatureHandler featureHandler;
    /**
     * This is registered with the bridge in the constructor and used both for error events and by
     * ResultPoster.
     */
    public final FeaturesFeature eventBus = new FeaturesFeature();
    private static final String TAG = "QTILV3Vendor";

    public QTILV3Vendor(ObjectBridge bridge, TransportBinding binding, ObjectBridge listener) {
        super(29, binding);
        // The subscriber is created before the fields are assigned. It reads featureHandler and
        // eventBus only when onError is called, not at creation.
        DeviceInformationSubscriber infoSubscriber = new DeviceInformationSubscriber() {
            /**
             * Stops the feature handler and dispatches the error.
             */
            public void onError(ButtonAction err) {
                QTILV3Vendor.this.featureHandler.stop();
                Log.w(
                        TAG,
                        "[DeviceInformationSubscriber->onError] Fetching the supported features resulted in error="
                                + err);
                EventBroadcaster eb = QTILV3Vendor.this.eventBus;
                eb.dispatch(new app.controller.FeatureCommand(0, err));
            }
        };
        this.listener = listener;
        this.featureStore = new FeatureStore(bridge);
        this.featureHandler = new FeatureHandler(infoSubscriber, binding);
        // Registration comes last, once every field is assigned.
        bridge.register(this.eventBus);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        // Nothing to do.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        // Starting the handler begins fetching the supported features. A failure of that fetch
        // reaches the subscriber's onError.
        featureHandler.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GaiaPlugin selectChannel(CommandRequest command) {
        return getPlugin(command.getValue());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStopped() {
        // Every registered request is stopped before the map is cleared, so none keeps running
        // after the worker stops.
        Collection<RequestEntry> items = this.requests.values();
        for (GaiaPlugin item : items) {
            item.stop();
        }
        this.requests.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMessage(GaiaMessage message) {
        int messageFeatureId = message.header.featureId;
        // Only messages for the handler's own feature bypass the registered requests.
        if (messageFeatureId == this.featureHandler.handledFeatureId)
            this.featureHandler.handleMessage(message);
        else
            super.onMessage(message);
    }

    /**
     * Registers and starts the request, then sends its command through the
     * given sender together with a {@link ResultPoster}.
     *
     * @param sender        the feature link to send over
     * @param request       the prepared feature request (command already set)
     * @param maxRetryCount value stored in the request and passed to the ResultPoster
     */
    public void sendRequest(FeatureSender sender, FeatureRequest request, int maxRetryCount) {
        // The request is registered before its command is sent, so a reply can find it among the
        // requests.
        addRequest(request);
        // The same count also goes to ResultPoster, where it becomes the id of the dispatched
        // event.
        request.attempt = maxRetryCount;
        request.start();
        PendingAction captured = new PendingAction(
                new ResultPoster(this, request, maxRetryCount),
                new MultiDispatchListener(this, 5, request));
        sender.send(request.command, captured);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        stopOnce();
    }
}
