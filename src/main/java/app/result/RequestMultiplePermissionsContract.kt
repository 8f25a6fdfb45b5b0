/*
 * Requests several runtime permissions at once through the androidx permission action and extra
 * keys. getSynchronousResult answers without launching when the input is empty or every permission
 * is already held; otherwise it returns null, createIntent builds the request and parseResult
 * reads the grant results back into a name-to-granted map. Input arrives as Any? and is cast to
 * Array<String>, so any other type throws ClassCastException.
 */
package app.result

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import java.io.Serializable

class RequestMultiplePermissionsContract : ResultContract<Array<String>, Map<String, Boolean>>() {

    override fun createIntent(context: ComponentActivity, input: Any?): Intent {
        val input = input as Array<String>
        return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
            .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
    }

    override fun getSynchronousResult(
        context: ComponentActivity,
        input: Any?
    ): SyncResult<Map<String, Boolean>>? {
        val input = input as Array<String>
        if (input.size == 0) {
            return SyncResult<Map<String, Boolean>>(emptyMap<String, Boolean>() as Serializable)
        }
        var allGranted = true
        for (permission in input) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false
                // One missing permission is enough to require a request, so the scan stops at the
                // first one.
                break
            }
        }
        // Everything is already granted, so the result is known without launching a request
        if (allGranted) {
            // E.g. [CAMERA, RECORD_AUDIO] becomes {CAMERA=true, RECORD_AUDIO=true}.
            val map: Map<String, Boolean> = input.associateWith { true }
            return SyncResult<Map<String, Boolean>>(map as Serializable)
        }
        return null
    }

    override fun parseResult(
        intent: Intent?,
        resultCode: Int
    ): Map<String, Boolean> {
        // A cancelled request or missing data gives an empty map rather than every permission
        // mapped to false.
        if (resultCode != Activity.RESULT_OK) {
            return emptyMap()
        }

        if (intent == null) {
            return emptyMap()
        }

        val statuses = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        if (statuses == null || permissions == null) {
            return emptyMap()
        }

        // Names and statuses are paired by position and zip stops at the shorter list, e.g. [A, B]
        // with [GRANTED, DENIED] gives {A=true, B=false}; a repeated name keeps its last status.
        return permissions
            .filterNotNull()
            .zip(statuses.map { it == PackageManager.PERMISSION_GRANTED })
            .toMap()
    }
}
