/*
 * Collects the A2DP and LE Audio profile proxies for one adapter, which the two service listeners
 * fill in as the system connects them. After each proxy arrives, the listener checks isReady and
 * then runs the callback to start scanning. The same proxies answer whether a device is connected
 * over LE Audio and which connected device is its paired peer.
 */
package bluetooth2

import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothLeAudio
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build

import com.dorrotia.controlapp.SelectBudActivity
import com.dorrotia.controlapp.SelectBudActivity.StartScanAction

    class ProfileSession(
        budActivity: SelectBudActivity,
        val adapter: BluetoothAdapter,
        action: StartScanAction
    ) {
        val context: Context =
            budActivity

        val callback: () -> Unit =
            action

        /**
         * A2DP is always required; LE Audio is required only when supported. On API 32, for
         * example, isLeAudioSupported is false, so the session is ready as soon as A2DP connects.
         */
        fun isReady() =
            (a2dpProfile != null) &&
                (!isLeAudioSupported() || (leAudioProfile != null))

        /**
         * The API 33 check short-circuits first, so the adapter's isLeAudioSupported is never
         * called on older releases.
         */
        fun isLeAudioSupported() =
            (Build.VERSION.SDK_INT >= 33) &&
                (adapter.isLeAudioSupported() == BluetoothStatusCodes.FEATURE_SUPPORTED)

        var a2dpProfile: BluetoothA2dp? =
            null

        var leAudioProfile: BluetoothLeAudio? =
            null

        /**
         * Returns false below API 33 or while the proxy is absent, since a null state never equals
         * STATE_CONNECTED.
         */
        @SuppressLint("MissingPermission")
        fun isLeAudioConnected(device: BluetoothDevice) =
            (Build.VERSION.SDK_INT >= 33) &&
                (leAudioProfile?.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED)

        /**
         * Returns null below API 31, without a proxy, or when the device's address is not among
         * same-name connected devices. With matches [A, B, C], device B (index 1) yields A, while
         * C (index 2, the last entry) has no partner and yields null.
         */
        @SuppressLint("MissingPermission")
        fun findPeerAddress(device: BluetoothDevice): String? {
            if (Build.VERSION.SDK_INT >= 31) {
                leAudioProfile?.connectedDevices

                    ?.filter { other ->
                        other.name == device.name
                    }

                    ?.let { matches ->
                        val numbers = matches
                            .indices

                        for (i in numbers) {
                            if (matches[i].address.equals(device.address, ignoreCase = true)) {
                                // Matching devices pair up by index: 0 with 1, 2 with 3, and so on
                                return (
                                    if (i % 2 == 0) {
                                        if (i < matches.size - 1) matches[i + 1].address else null
                                    } else {
                                        matches[i - 1].address
                                    }
                                )
                            }
                        }
                    }
            }

            return (null)
        }
    }
