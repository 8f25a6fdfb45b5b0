package ble.connection;

/**
 * Told when a BleConnection's link drops (written for the build: BleConnection reports to a
 * context that implements it, but the first commit holds no file of it).
 */
public interface BleDisconnectListener {
    void onDisconnected();
}
