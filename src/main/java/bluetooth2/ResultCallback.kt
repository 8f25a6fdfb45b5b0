/*
 * Routes activity results back into the controller by kind. Kind 0 reads the result as the
 * location-permission grant flag and continues to checkPrerequisites or falls back to
 * connectProfiles(null). Any other kind reads it as an ActivityResult and, on RESULT_OK (-1),
 * restarts at requestLocationPermission.
 */
package bluetooth2

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

    class ResultCallback<O>(
        val owner: BluetoothController,
        val kind: Int
    ) : ActivityResultCallback<O> {
        override fun onActivityResult(result: O) {
            when (kind) {
                0 ->
                    if (result as Boolean) {
                        owner.checkPrerequisites()
                    } else {
                        owner.connectProfiles(null)
                    }

                else ->
                    if ((result as ActivityResult).resultCode == -1 ) {
                        owner.requestLocationPermission()
                    } else {
                        owner.connectProfiles(null)
                    }
            }
        }
    }
