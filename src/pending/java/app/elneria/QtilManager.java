/*
 * Picks the vendor handler for outgoing commands based on the API version the connected device
 * reports. The constructor builds one shared handler for versions 1 and 2 and another for version
 * 3, and registers both with the GaiaManager. It then subscribes listeners that set apiVersion
 * from GAIA_VERSION info. The listeners reset it to 0 on a fetch error, a connection error or any
 * connection state other than CONNECTED. dispatch reads apiVersion on every call, so before a
 * version is reported it finds no handler and returns null.
 */
package app.elneria;

import android.util.Log;

import gaia.request.CommandRequest;
import gaia.GaiaManager;
import device.ConnectionState;
import device.QtilConnectionState;
import device.QtilDevice;
import listener.QtilListener;
import listener.QtilStateListener;
import app.network.ObjectBridge;
import gaia.plugin.GaiaPlugin;
import model.ButtonAction;
import model.QtilProperty;
import qtil.QtilConfig;
import app.vendor.V1V2Vendor;
import app.vendor.QTILV3Vendor;
import app.vendor.Vendor;
import event.bus.ThreadMode;
import java.util.concurrent.ConcurrentHashMap;

public final class QtilManager {

  /**
   * Zero stands for no known version and matches no key in handlers.
   */
  public int apiVersion = 0;
  /**
   * Keys are API versions 1, 2 and 3; keys 1 and 2 map to the same instance.
   */
  public final ConcurrentHashMap<Integer, Vendor> handlers = new ConcurrentHashMap<>();
  public final ObjectBridge deviceInfoSubscriber;

  public QtilManager(GaiaManager config, ObjectBridge subscriptions) {
    deviceInfoSubscriber = new ObjectBridge(subscriptions);
    QtilListener versionListener = new QtilListener() {
      @Override
      public void onInfo(QtilProperty qtilProperty, Object value) {
        if (qtilProperty == QtilProperty.GAIA_VERSION) {
          // The reported value is cast to int, so it must arrive as an Integer. A value outside 1
          // to 3 makes dispatch return null.
          apiVersion = (int) value;
        }
      }

      @Override
      public void onError(QtilProperty qtilProperty, ButtonAction gaiaError) {
        if (qtilProperty == QtilProperty.GAIA_VERSION) {
          String message = "[DeviceInformationSubscriber->onError] Not possible to discover API version as fetching " +
            qtilProperty + " resulted in error=" + gaiaError;
          Log.w("QTILManagerImpl", message);
          apiVersion = 0;
        }
      }

      @Override
      public ThreadMode getThreadMode() {
        return ThreadMode.BACKGROUND;
      }
    };

    QtilStateListener stateListener = new QtilStateListener() {

      @Override
      public ThreadMode getThreadMode() {
        return ThreadMode.BACKGROUND;
      }

      @Override
      public void onConnectionError(QtilDevice qtilDevice, QtilConnectionState qtilConnectionState) {
        apiVersion = 0;
      }

      @Override
      public void onConnectionStateChanged(QtilDevice device, ConnectionState receivedState) {
        if (receivedState != ConnectionState.CONNECTED) {
          apiVersion = 0;
        }
      }
    };


    {
      // Both handlers use the configuration's channel and share the deviceInfoSubscriber bridge.
      V1V2Vendor v1v2Handle = new V1V2Vendor(((QtilConfig) config.configuration).channel, deviceInfoSubscriber);
      handlers.put(1, v1v2Handle);
      handlers.put(2, v1v2Handle);
      config.register(v1v2Handle);
    }
    {
      QTILV3Vendor handler = new QTILV3Vendor(subscriptions, ((QtilConfig) config.configuration).channel, deviceInfoSubscriber);
      handlers.put(3, handler);
      config.register(handler);
    }
    // Listeners are subscribed only after both handlers are in the map, so a version callback
    // never meets an empty map.
    subscriptions.subscribe(versionListener);
    subscriptions.subscribe(stateListener);
  }

  /**
   * Returns the plugin instance to be used to send a command based on the API version discovered.
   *
   * @param command Command whose plugin to be returned.
   * @return the plugin instance to be used based on the API version discovered; {@code null} if
   *  there's no handler available.
   */
  public GaiaPlugin dispatch(CommandRequest command) {
    // A version of 0, or any value without a handler, yields null. Otherwise the chosen handler
    // picks the plugin for this command.
    Vendor handler = handlers.get(apiVersion);
    return handler != null ? handler.selectChannel(command) : null;
  }
}
