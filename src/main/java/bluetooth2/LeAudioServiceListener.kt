/*
 * Stores the LE Audio proxy in the shared ProfileSession when it connects and clears it on
 * disconnect. It runs the session's callback once isReady holds, so it and the A2DP listener race
 * to trigger it.
 */
package bluetooth2

import android.bluetooth.BluetoothLeAudio
import android.bluetooth.BluetoothProfile

    class LeAudioServiceListener(
        val owner: ProfileSession
    ) : BluetoothProfile.ServiceListener {

        override fun onServiceConnected(profileType: Int, profile: BluetoothProfile?) {
            if (profileType == BluetoothProfile.LE_AUDIO) {
                owner.leAudioProfile = profile as BluetoothLeAudio

                if (owner.isReady())
                    owner.callback.invoke()
            }
        }

        override fun onServiceDisconnected(profileType: Int) {
            if (profileType == BluetoothProfile.LE_AUDIO)
                owner.leAudioProfile = null
        }
    }
