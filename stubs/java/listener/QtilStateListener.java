package listener;

import device.ConnectionState;
import device.QtilConnectionState;
import device.QtilDevice;
import event.bus.EventHost;
import event.bus.ThreadedListener;
import feature.FeatureId;

/**
 * Stand-in for the GAIA client library's connection subscriber: hears the link come up and go down.
 */
public interface QtilStateListener extends ThreadedListener {
    void onConnectionError(QtilDevice device, QtilConnectionState state);

    void onConnectionStateChanged(QtilDevice device, ConnectionState state);

    @Override
    default EventHost getHost() {
        return FeatureId.CONNECTION;
    }
}
