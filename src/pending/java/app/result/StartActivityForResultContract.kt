package app.result

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.a_2

class StartActivityForResultContract : ResultContract<Intent, a_2>() {
    override fun parseResult(
        intent: Intent?,
        resultCode: Int
    ): a_2 {
        // Intent and code are passed through unchecked, including a null intent.
        return a_2(intent, resultCode)
    }

    override fun createIntent(context: ComponentActivity, input: Any?): Intent {
        // The caller's intent is launched as given, with nothing added.
        val input = input as Intent

        return input
    }
}
