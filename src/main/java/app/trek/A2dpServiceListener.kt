/*
 * When the A2DP profile proxy connects, casts it to BluetoothA2dp and queries whether audio is
 * streaming to the owner's device; disconnects are ignored.
 */
package app.trek

import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothProfile

class A2dpServiceListener(val owner: TrekDevice) : BluetoothProfile.ServiceListener {
    @SuppressLint("MissingPermission")
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
        val a2dp = proxy as? BluetoothA2dp ?: return
        a2dp.isA2dpPlaying(owner.bluetoothDevice)
    }

    override fun onServiceDisconnected(profile: Int) {}
}
