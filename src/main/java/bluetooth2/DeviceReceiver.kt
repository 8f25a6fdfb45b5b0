/*
 * Forwards classic discovery results: each ACTION_FOUND broadcast that carries a device extra is
 * reported to the scanner's listener with isLeAudio false. Other actions and a missing extra are
 * ignored.
 */
package bluetooth2

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

    class DeviceReceiver(val scanner: DeviceScanner) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothDevice.ACTION_FOUND)
                intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    ?.let { device ->
                        (scanner.listener)
                            .onDeviceFound(device, false)
                    }
        }
    }
