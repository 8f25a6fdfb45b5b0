/*
 * Launches a caller-supplied intent unchanged and wraps the returned code and data in an
 * ActivityResult; with no synchronous result, every call launches.
 */
package app.result

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult

class StartActivityForResultContract : ResultContract<Intent, ActivityResult>() {
    override fun parseResult(
        intent: Intent?,
        resultCode: Int
    ): ActivityResult {
        return ActivityResult(resultCode, intent)
    }

    override fun createIntent(context: ComponentActivity, input: Any?): Intent {
        // Input that is not an Intent throws ClassCastException here.
        val input = input as Intent

        return input
    }
}
