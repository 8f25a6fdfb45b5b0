/*
 * Handles the result of an A2DP profile proxy request. Once the proxy connects, it queries A2DP
 * playback for the Aero2 device and then closes the proxy through the app's Bluetooth adapter.
 */
package app.aero2

import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context

class A2dpServiceListener(private val device: Aero2Device) : BluetoothProfile.ServiceListener {

    @SuppressLint("MissingPermission")
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
        // A null proxy, or one that is not BluetoothA2dp, ends the callback without closing
        // anything.
        val a2dpService = proxy as? BluetoothA2dp ?: return
        a2dpService.isA2dpPlaying(device.bluetoothDevice)
        (device.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            .closeProfileProxy(profile, a2dpService)
    }

    override fun onServiceDisconnected(profile: Int) {
    }
}
