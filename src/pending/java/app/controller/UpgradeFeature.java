/*
 * Event broadcaster for UpgradeListener subscribers under the FeatureId.UPGRADE host.
 */
package app.controller;

import app.callback.MultiEventListener;
import event.bus.EventBroadcaster;
import event.bus.EventHost;
import feature.FeatureId;
import listener.UpgradeListener;
import upgrade.UpgradeRequest;

public final class UpgradeFeature extends EventBroadcaster<UpgradeListener> {

    @Override
    public EventHost getHost() {
        return FeatureId.UPGRADE;
    }

    /**
     * Wraps the request with the fixed number 23 in a MultiEventListener and dispatches it.
     */
    public void queueUpgrade(final UpgradeRequest upgradeRequest) {
        dispatch(new MultiEventListener(23, upgradeRequest));
    }
}
