package app.compat

import throwables.Suppressor

/**
 * A [Suppressor] that reads [android.os.Build.VERSION.SDK_INT] through reflection and calls
 * [Throwable.addSuppressed] directly when the SDK level is unknown or at least 19.
 */
open class SuppressionCompat : Suppressor() {
    /**
     * Runs the reflection once, on first use. It is null off Android, when the lookup throws, or
     * when the value is not a positive Int.
     */
    private object SdkIntHolder {
        val sdkInt: Int? =
            try {
                val cls = Class.forName("android.os.Build\$VERSION")
                val field = cls.getField("SDK_INT")
                val o = field.get(null)
                o as? Int
            } catch (e: Throwable) {
                null
            }
                ?.takeIf { it > 0 }
    }

    final override fun addSuppressed(cause: Throwable, exception: Throwable) {
        val sdkInt = SdkIntHolder.sdkInt
        // An unknown level also calls addSuppressed directly. Only a known level below 19 goes to
        // the superclass.
        if (sdkInt == null || 19 <= sdkInt) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }
}
