package lorvevel.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * GattListenerManager passes connection, failure, MTU, read and change events to every registered
 * implementation.
 */
public interface GattCallbacks {
    void onConnected();
    void onDisconnected();
    void onFailed(int reason);
    void onTimeout();

    void onServicesDiscovered(String connectionId);

    void onCharacteristicRead(String connectionId);
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);

    void onMtuChanged(int mtu);
    void onPhyUpdated();
    void onDescriptorDone();
    void onWriteDone();
    void onReadDone();

    /**
     * The link has started looking for the device.
     */
    void onScanning();

    /**
     * The device at this address can be connected again.
     */
    void onConnectable(String address);

    /**
     * The command channel's characteristics are found and notifications are on.
     */
    void onTxRxInitialized();
}
