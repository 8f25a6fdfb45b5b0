package app.platform

import android.os.Build
import app.compat.SuppressionCompat
import app.random.ThreadLocalRandomSource
import util.random.RandomSource
import util.random.ThreadLocalRandom2

/**
 * A [SuppressionCompat] that picks its [RandomSource] by the SDK level, read through reflection
 * from [android.os.Build.VERSION.SDK_INT].
 */
open class PlatformFactory : SuppressionCompat() {
    /**
     * Runs the reflection once, on first use. It is null off Android, when the lookup throws, or
     * when the value is not a positive Int.
     */
    private object SdkIntCache {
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

    /**
     * Creates an instance of [RandomSource].
     */
    final override fun createDelegate(): RandomSource =
        if (SdkIntCache.sdkInt != null && SdkIntCache.sdkInt < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            /**
             * Only a known level below UPSIDE_DOWN_CAKE gets this source. An unknown level takes
             * the other branch.
             */
            ThreadLocalRandom2()
        else
            ThreadLocalRandomSource()
}
