/*
 * Moves exceptions between thrown and stored form by wrapping them in Result.Failure and
 * rethrowing a stored Failure. Suppressed exceptions are attached through ThrowableReporter.
 */
package app.util.functional

import throwables.ThrowableReporter

internal object ExceptionUtils {
    @JvmStatic
    fun addSuppressed(e: Throwable, exception: Throwable) {
        // A throwable is never attached to itself, matching Throwable.addSuppressed, which rejects
        // self-suppression.
        if (e !== exception) ThrowableReporter.instance.addSuppressed(e, exception)
    }

    @JvmStatic
    fun toFailure(exception: Throwable): Result.Failure = Result.Failure(exception)

    @JvmStatic
    fun throwOnFailure(value: Any?) {
        // Any value that is not a Failure, null included, passes without effect.
        if (value is Result.Failure) throw value.exception
    }
}
