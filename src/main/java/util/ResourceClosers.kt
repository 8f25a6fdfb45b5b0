/*
 * Closes a possibly null resource, attaching any close failure to an existing exception as
 * suppressed.
 */
package util

import java.io.Closeable

internal fun Closeable?.closeFinally(cause: Throwable?): Unit = when {
    this == null -> {}
    cause == null -> this!!.close()
    else ->
        try {
            this!!.close()
        } catch (closeException: Throwable) {
            cause.addSuppressed(closeException)
        }
}
