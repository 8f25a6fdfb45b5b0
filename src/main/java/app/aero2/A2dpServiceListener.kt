package app.aero2

import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothProfile

class A2dpServiceListener(private val device: Aero2Device) : BluetoothProfile.ServiceListener {

    @SuppressLint("MissingPermission")
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
        val a2dpService = proxy as? BluetoothA2dp ?: return
        a2dpService.isA2dpPlaying(device.bluetoothDevice)
    }

    override fun onServiceDisconnected(profile: Int) {
    }
}
