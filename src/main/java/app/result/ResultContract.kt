/*
 * Base for contracts: createIntent builds the launch intent, getSynchronousResult may answer
 * without launching, and parseResult turns the returned code and intent into O.
 */
package app.result

import android.content.Intent
import androidx.activity.ComponentActivity
import java.io.Serializable

abstract class ResultContract<I, O> {
    /**
     * The cast to T is unchecked, so a mismatched value only fails where it is used as T.
     */
    class SyncResult<T>(value: Serializable) {
        @Suppress("UNCHECKED_CAST")
        val value: T = value as T
    }

    abstract fun createIntent(context: ComponentActivity, input: Any?): Intent

    open fun getSynchronousResult(
        context: ComponentActivity,
        input: Any?
    ): SyncResult<O>? {
        return null
    }

    abstract fun parseResult(intent: Intent?, resultCode: Int): O
}
