/*
 * Generic holder that pairs an operation kind, a GATT handle and a typed payload with mutable
 * timeout and retry settings. A new task starts with a 5000 ms timeout and zero retries. type,
 * gatt and payload cannot change after construction.
 */
package lorvevel.gatt;

import android.bluetooth.BluetoothGatt;

/**
 * Represents a GATT operation to be executed
 */
public final class GattTask<T> {
    public enum OperationType {
        CONNECT,
        DISCONNECT,
        DISCOVER_SERVICES,
        INITIALIZE_TXRX,
        WRITE_CHARACTERISTIC,
        READ_CHARACTERISTIC,
        WRITE_DESCRIPTOR,
        SET_NOTIFICATION,
        SET_MTU,
        SET_CONNECTION_PRIORITY,
        READ_REMOTE_RSSI,
    }

    public final OperationType type;
    public final BluetoothGatt gatt;
    public final T payload;
    public int timeoutMs;
    public int retryCount;

    public GattTask(OperationType type, BluetoothGatt gatt, T payload) {
        this.type = type;
        this.gatt = gatt;
        this.payload = payload;
        this.timeoutMs = 5000; // default timeout
        this.retryCount = 0;
    }
}
