/*
 * Stores the A2DP proxy in the shared ProfileSession when the system connects it and clears it on
 * disconnect. Once the session reports ready, it runs the session's callback, so whichever proxy
 * arrives last triggers it.
 */
package bluetooth2

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothProfile

    class A2dpServiceListener(
        val owner: ProfileSession
    ) : BluetoothProfile.ServiceListener {

        override fun onServiceConnected(
            profileType: Int,
            profile: BluetoothProfile?
        ) {
            if (profileType == BluetoothProfile.A2DP) {
                owner.a2dpProfile = profile as BluetoothA2dp

                if (owner.isReady())
                    owner.callback.invoke()
            }
        }

        override fun onServiceDisconnected(profileType: Int) {
            if (profileType == BluetoothProfile.A2DP)
                owner.a2dpProfile = null
        }
    }
