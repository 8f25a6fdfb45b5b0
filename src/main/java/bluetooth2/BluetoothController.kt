/*
 * Drives the checks that must pass before a Bluetooth device scan: location permission, location
 * services, Bluetooth runtime permissions, then the adapter's enabled state. Each step that needs
 * the user launches a request or shows a dialog and calls connectProfiles(null) meanwhile. Results
 * come back through ResultCallback, which re-enters requestLocationPermission or
 * checkPrerequisites, so the chain runs again from there. When everything passes,
 * connectProfiles(adapter) builds a ProfileSession, asks for the A2DP and, if supported, LE Audio
 * proxies, and starts a scan on SelectBudActivity when the adapter is enabled.
 */
package bluetooth2

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import app.callback.MultiEventListener
import app.listeners2.DialogOptionListener
import app.bud.control.DialogClickListener
import androidx.activity.result.contract.ActivityResultContracts

import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.SelectBudActivity
import com.dorrotia.controlapp.SelectBudActivity.StartScanAction

    class BluetoothController(
        val activity: app.tasks.BaseActivity,
        listener: MultiEventListener
    ) {

        /**
         * The listener is kept only as a Host; connectProfiles casts it back to MultiEventListener
         * to reach the activity.
         */
        val host: Host = listener

        /**
         * Launchers are registered as fields during construction because the Activity Result API
         * requires registration before the activity reaches STARTED. A grant result lands in
         * ResultCallback kind 0.
         */
        val locationPermissionLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
            ResultCallback(this, 0)
        )

        val bluetoothPermissionLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            MultiEventListener(29, this)::onActivityResult
        )

        /**
         * Its result reaches ResultCallback kind 1, which restarts the chain at
         * requestLocationPermission on RESULT_OK.
         */
        val enableBluetoothLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ResultCallback(this, 1)
        )

        /**
         * Nothing in this class assigns it. While it is null, checkPrerequisites ends in
         * connectProfiles(null), because null?.isEnabled == false evaluates to false.
         */
        var adapter: BluetoothAdapter? = null

        /**
         * With a null adapter it only clears the activity's adapter; no session is built and no
         * scan starts. The enabled flag is read first, so a disabled adapter still gets its
         * profile proxies but no scan.
         */
        fun connectProfiles(bluetoothAdapter: BluetoothAdapter?) {

            val enabled = bluetoothAdapter?.isEnabled == true

            // The host wraps the activity that keeps the adapter and the profile session
            val budActivity = (host as MultiEventListener).target as SelectBudActivity

            budActivity.bluetoothAdapter = bluetoothAdapter

            if (bluetoothAdapter != null) {
                val session = ProfileSession(budActivity, bluetoothAdapter, StartScanAction(budActivity))

                // Proxies arrive asynchronously; the session's callback runs once isReady holds,
                // after whichever listener connects last.
                session.adapter.getProfileProxy(
                    session.context,
                    A2dpServiceListener(session),
                    BluetoothProfile.A2DP
                )

                if (session.isLeAudioSupported()) {
                    session.adapter.getProfileProxy(
                        session.context,
                        LeAudioServiceListener(session),
                        BluetoothProfile.LE_AUDIO
                    )
                }

                budActivity.deviceFilter = session
            }

            if (enabled) {
                budActivity.startDeviceScan()
            }
        }

        fun requestLocationPermission() {

            // From API 31 the location permission is not requested here; the Bluetooth permissions
            // in checkPrerequisites are checked instead.
            if (
                (Build.VERSION.SDK_INT >= 31) ||
                ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ).let { value -> (value == PackageManager.PERMISSION_GRANTED) }
            ) {
                return checkPrerequisites()
            }

            if (
                ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.location_permission_title)
                    .setMessage(R.string.location_permission_message)
                    .setPositiveButton(
                        R.string.ok,
                        app.bud.control.DialogClickListener(this, 2, Manifest.permission.ACCESS_FINE_LOCATION)
                    )
                    .show()
            } else {
                locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }

            // Runs right after the dialog or request is shown, without waiting for the user's
            // answer.
            connectProfiles(null)
        }

        fun checkPrerequisites() {

            // Below API 31 scanning also needs a location provider; if the location service is
            // unavailable the check is skipped.
            if (Build.VERSION.SDK_INT < 31) {

                val manager: LocationManager? =
                    activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

                if (manager != null) {

                    val gpsOn = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    val networkOn = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

                    // Only both GPS and network being off stops the chain; either one on lets it
                    // continue.
                    if (!gpsOn && !networkOn) {
                        AlertDialog.Builder(activity)
                            .setTitle(R.string.location_service_title)
                            .setMessage(R.string.location_service_message)
                            .setPositiveButton(
                                R.string.location_service_yes,
                                DialogOptionListener(1, this)
                            )
                            .setNegativeButton(R.string.location_service_no, null)
                            .show()

                        connectProfiles(null)

                        return
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= 31) {

                val permissions = arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
                )

                var missing = false

                // Any single permission not granted marks the set missing, for example SCAN
                // granted but CONNECT denied.
                for (i in permissions.indices) {

                    if (
                        ContextCompat.checkSelfPermission(activity, permissions[i]) !=
                        PackageManager.PERMISSION_GRANTED
                    )
                        missing = true
                }

                if (missing) {

                    var shouldShowRationale = false

                    var i = 0

                    // Stops at the first permission that wants a rationale; one is enough to show
                    // the dialog for both.
                    while (i < permissions.size) {

                        @Suppress("SuspiciousIndentation")
                        if (
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                activity,
                                permissions[i]
                            )
                        ) {
                            shouldShowRationale = true
                            break
                        }

                        i++
                    }

                    if (shouldShowRationale) {
                        AlertDialog.Builder(activity)
                            .setTitle(R.string.bluetooth_permission_title)
                            .setMessage(R.string.bluetooth_permission_message)
                            .setPositiveButton(
                                R.string.ok,
                                DialogClickListener(this, 3, permissions)
                            )
                            .show()
                    } else {
                        bluetoothPermissionLauncher.launch(permissions)
                    }

                    connectProfiles(null)

                    return
                }
            }

            // Only an adapter that exists and is off triggers the enable request; a null adapter
            // falls to the else branch.
            if ((adapter?.isEnabled == false)) {
                enableBluetoothLauncher.launch(
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                )
                connectProfiles(null)
            } else {
                connectProfiles(adapter)
            }
        }

        interface Host {
        }
    }
