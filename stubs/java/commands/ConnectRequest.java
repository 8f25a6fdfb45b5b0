package commands;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import device.ConnectionState;
import device.QtilConnectionState;
import device.QtilDevice;
import gaia.GaiaClient;
import gaia.RequestManager;
import listener.QtilStateListener;
import model.ButtonAction;
import request.Request;
import request.RequestCallback;

/**
 * Stand-in for the GAIA client library's request that links to a device (the earbuds in reach at
 * its address, GaiaManager.connect): the callback completes once the link reports CONNECTED, and
 * hears SENDING_FAILED when the device can't be reached or the link fails first. On the main
 * thread.
 */
public final class ConnectRequest extends Request<Void, Void, ButtonAction> {
    private final BluetoothDevice device;
    private final RequestCallback<Void, Void, ButtonAction> callback;

    public ConnectRequest(BluetoothDevice device, RequestCallback<Void, Void, ButtonAction> callback) {
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run(RequestManager manager, Context context) {
        QtilStateListener watcher = new QtilStateListener() {
            @Override
            public void onConnectionError(QtilDevice link, QtilConnectionState state) {
                manager.publications.unsubscribe(this);
                callback.onError(ButtonAction.SENDING_FAILED);
            }

            @Override
            public void onConnectionStateChanged(QtilDevice link, ConnectionState state) {
                manager.publications.unsubscribe(this);
                if (state == ConnectionState.CONNECTED)
                    callback.onComplete(null);
                else
                    callback.onError(ButtonAction.SENDING_FAILED);
            }
        };
        manager.publications.subscribe(watcher);
        if (!GaiaClient.instance.gaiaManager.connect(device)) {
            manager.publications.unsubscribe(watcher);
            manager.publications.postToMain(() -> callback.onError(ButtonAction.SENDING_FAILED));
        }
    }
}
