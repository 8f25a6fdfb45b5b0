package app.vendor;

import event.bus.EventBroadcaster;

import gaia.request.CommandRequest;

import gaia.feature.FeatureRequest;
import gaia.feature.RetryAction;
import gaia.feature.UpgradeRequest;

import listeners.EqualizerEventDispatcher;

import gaia.GaiaClient;

/**
 * Runs after a feature request has been sent.
 *
 * For upgrade requests a retry action is scheduled after one second; then an
 * event carrying the request id and command is dispatched.
 */
public final class ResultPoster implements Runnable {
    public final QTILV3Vendor owner;
    public final FeatureRequest request;
    public final int requestId;

    public ResultPoster(QTILV3Vendor owner, FeatureRequest req, int id) {
        this.owner = owner;
        this.request = req;
        this.requestId = id;
    }

    /**
     * For an UPGRADE command the request must be an UpgradeRequest, or the cast fails.
     */
    @Override
    public void run() {
        // Upgrade requests get a retry action after 1 s.
        if (this.request.command == CommandRequest.UPGRADE)
            GaiaClient.getTaskScheduler().runDelayed(new RetryAction((UpgradeRequest) this.request, 1), 1000L);
        // The event is dispatched for every command right away. The retry action is only scheduled
        // and runs a second later.
        EventBroadcaster eb = this.owner.eventBus;
        eb.dispatch(new EqualizerEventDispatcher(this.requestId, this.request.command));
    }
}
