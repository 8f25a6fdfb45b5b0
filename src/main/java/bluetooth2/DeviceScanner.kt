/*
 * Holds the shared state of a device scan: the adapter, and the listener that both the classic
 * discovery receiver and the LE scan callback report found devices to. It also keeps a handler on
 * the constructing thread and a delayed stop task.
 */
package bluetooth2

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper

import app.rennorio.internal.DelayedAction

    class DeviceScanner(
        val context: Context,
        val adapter: BluetoothAdapter,
        val listener: Listener
    ) {
        var scanState: Int =
            0

        /**
         * Constructing on a thread with no Looper makes myLooper() return null and the !! throw.
         */
        val handler: Handler =
            Handler(Looper.myLooper()!!)

        val stopTask: DelayedAction =
            DelayedAction(1, this)

        val receiver: DeviceReceiver =
            DeviceReceiver(this)

        val scanCallback: LeScanCallbackImpl =
            LeScanCallbackImpl(this)

        fun interface Listener {
            fun onDeviceFound(device: BluetoothDevice, isLeAudio: Boolean)
        }
    }
