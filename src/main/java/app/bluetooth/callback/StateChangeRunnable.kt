/*
 * Runs a deferred reaction to a connection state code, branching on kind to handle one of four
 * device types. For the GATT callback kind, a non-success code closes and resets the connection. A
 * success code turns on notifications and then either reports the connected state or asks for a
 * larger MTU. For the Aero2 and Lorvevel kinds, a true TWS flag leads to a fixed command, battery
 * queries, a listener notification and a "reportState" call on a platform channel; otherwise state
 * 4 is set. The Voca kind skips both the flag check and the command.
 */
package app.bluetooth.callback

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import app.aero2.Aero2Device
import app.device.control.LorvevelSdkManager
import app.file.AppUtils
import app.forge2.LorvevelDeviceSession
import app.plugin.VocaDevice
import bluetooth.BudConnection

/**
 * kind picks how target is cast: 1 BudConnection.BudGattCallback, 2
 * Aero2Device, 3 LorvevelDeviceSession, anything else VocaDevice. A target of the wrong type throws
 * ClassCastException.
 */
class StateChangeRunnable(val state: Int, val kind: Int, val target: Any): Runnable {
    override fun run() {
        when(kind) {
            1 -> {
                val budConnection = (target as BudConnection.BudGattCallback).connection
                // Any status other than GATT_SUCCESS drops the GATT handle, so a later attempt has
                // to start from a fresh connection.
                if (state != BluetoothGatt.GATT_SUCCESS) {
                    budConnection.gatt.close()
                    budConnection.reset()
                } else {
                    // Walks every characteristic of every discovered service and enables local
                    // notifications only on those that declare the NOTIFY property.
                    budConnection.gatt.services.forEach {
                        it.characteristics.forEach {
                            if ((it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                budConnection.gatt.setCharacteristicNotification(it, true)
                            }
                        }
                    }
                    // The connection is marked as connected before the services check, so this
                    // flag is set on both paths below.
                    budConnection.connected = true;
                    // The connected state is reported right away only when servicesReady is
                    // already true; otherwise the only action here is an MTU request of 100 bytes.
                    if(budConnection.servicesReady) {
                        budConnection.setConnectionState(BluetoothGatt.STATE_CONNECTED)
                    } else {
                        budConnection.gatt.requestMtu(100)
                    }
                }
            }
            2 -> {
                val device = target as Aero2Device
                // Comparing with == true means both a null flag and false take the else branch.
                if (device.twsConnected == true) {
                    device.sendCommand(
                        AppUtils.intsToBytes(
                            5,
                            90,
                            6,
                            0,
                            18,
                            32,
                            178,
                            0,
                            0,
                            0
                        )
                    )
                    device.readBatteryLevels()

                    Log.i("xxx", "state = $state");

                    device.notifyStateChanged(Aero2Device.StateChange.STATE_CHANGED)
                    // The !! throws NullPointerException if aeroProManager is not set when this
                    // runs.
                    device.app.aeroProManager!!.channel.invokeMethod("reportState", state, null);
                } else {
                    device.state = 4
                }
            }
            3 -> {
                val device = target as LorvevelDeviceSession
                if (device.twsStatus == true) {
                    device.sendCommand(
                        true,
                        AppUtils.intsToBytes(
                            5,
                            90,
                            6,
                            0,
                            18,
                            32,
                            178,
                            0,
                            0,
                            0
                        )
                    )
                    // The battery query goes through the shared SDK singleton, not through the
                    // session object.
                    val commandBuilder = LorvevelSdkManager.instance.getDeviceControl()
                    commandBuilder.getBatteryInfo(null)
                    device.sendQueryCommand()

                    Log.i("xxx", "state = $state");

                    device.notifyListeners(LorvevelDeviceSession.DeviceEvent.STATE_CHANGED);
                    device.bridge.channel.invokeMethod("reportState", state, null);
                } else {
                    device.updateState(4)
                }
            }
            else -> {
                // Unlike the other two device kinds, this branch is not gated on a TWS flag.
                val device = target as VocaDevice
                device.requestBatteryLevels();
                Log.i("xxx", "state = $state");

                device.broadcastEvent(VocaDevice.VocaEvent.STATE_CHANGED);
                device.app.vocaManager!!.channel.invokeMethod("reportState", state, null);
            }
        }
    }
}
