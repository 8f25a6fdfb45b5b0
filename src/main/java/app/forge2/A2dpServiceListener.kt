/*
 * Queries whether the session's Bluetooth device is playing over A2DP once the profile proxy
 * connects, then releases the proxy straight away.
 */
package app.forge2

import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context

class A2dpServiceListener(private val device: LorvevelDeviceSession) : BluetoothProfile.ServiceListener {

    @SuppressLint("MissingPermission")
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {

        // Only an A2DP proxy carries the query used below; any other profile is ignored and its
        // proxy is left open.
        if (proxy !is BluetoothA2dp)
            return

        proxy.isA2dpPlaying(device.bluetoothDevice)
        (device.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            .closeProfileProxy(profile, proxy)

    }

    override fun onServiceDisconnected(profile: Int) { }

}
