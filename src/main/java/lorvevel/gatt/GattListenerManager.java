/*
 * Broadcasts GATT events to every GattCallbacks registered in the listeners map. Most notify
 * methods log the device address and loop while holding the manager's own monitor, so those
 * broadcasts do not interleave. notifyCharacteristicChanged takes neither the lock nor the log, so
 * it can run alongside them. Iteration over the ConcurrentHashMap is weakly consistent, so a
 * listener added or removed during a broadcast may or may not be called.
 */
package lorvevel.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe manager for GATT listeners
 */
public final class GattListenerManager {

    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Keys are strings chosen by the caller; putting an existing key replaces the earlier
     * listener.
     */
    public final ConcurrentHashMap<String, GattCallbacks> listeners =
            new ConcurrentHashMap<>();

    public final void notifyConnected(BluetoothGatt gatt) {
        synchronized (this) {
            logger.d("GattListenerMgr", "state = " + "onGattConnected: " + gatt.getDevice().getAddress());

            for(Map.Entry<String, GattCallbacks> entry : listeners.entrySet()){
                entry.getValue().onConnected();
            }
        }
    }

    public final void notifyDisconnected(BluetoothGatt gatt) {
        synchronized (this) {
            logger.d("GattListenerMgr", "state = " + "onGattDisconnected: " + gatt.getDevice().getAddress());

            for(Map.Entry<String, GattCallbacks> entry : listeners.entrySet()){
                entry.getValue().onDisconnected();
            }
        }
    }

    /**
     * Listeners receive only the reason code. gatt is null for a failed scan.
     */
    public final void notifyFailed(BluetoothGatt gatt, String event, int reason){
        synchronized (this) {
            // When no handle is given, the event text is logged in place of an address.
            logger.d("GattListenerMgr", "state = " + "onGattFailed: " + (gatt != null ? gatt.getDevice().getAddress() : event));
            for(Map.Entry<String, GattCallbacks> entry : listeners.entrySet()){
                entry.getValue().onFailed(reason);
            }
        }
    }

    public final void notifyCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
        for(Map.Entry<String, GattCallbacks> entry : listeners.entrySet()){
            entry.getValue().onCharacteristicChanged(characteristic);
        }
    }

    /**
     * Listeners receive only mtu; status is not passed on.
     */
    public final void notifyMtuChanged(BluetoothGatt gatt, int mtu, int status){
        synchronized (this) {
            logger.d("GattListenerMgr", "state = " + "onGattMtuChanged: " + gatt.getDevice().getAddress());
            for(Map.Entry<String, GattCallbacks> entry : listeners.entrySet()){
                entry.getValue().onMtuChanged(mtu);
            }
        }
    }

    /**
     * The value string arrives at listeners in the connectionId parameter of onCharacteristicRead,
     * and status is not passed on.
     */
    public final void notifyReadResult(BluetoothGatt gatt, String value, int status) {
        synchronized (this) {
            for (Map.Entry<String, GattCallbacks> entry : listeners.entrySet()) {
                entry.getValue().onCharacteristicRead(value);
            }
        }
    }
}
