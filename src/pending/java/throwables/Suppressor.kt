/*
 * Adds a suppressed exception to a Throwable through reflection, and also exposes a factory for a
 * random source. SuppressedMethodHolder looks up the method once, on its first access, and every
 * addSuppressed call reuses that result.
 */
package throwables

import java.lang.reflect.Method

import util.random.RandomSource
import util.random.ThreadLocalRandom2

    open class Suppressor {

        open fun addSuppressed(cause: Throwable, exception: Throwable) {
            SuppressedMethodHolder.addSuppressedMethod?.invoke(cause, exception)
        }

        open fun createDelegate(): RandomSource =
            ThreadLocalRandom2()

        object SuppressedMethodHolder {

            @JvmField
            val addSuppressedMethod: Method?

            init {
                val suppressed = Throwable::class.java.methods

                // Only a method taking exactly one Throwable parameter qualifies. When none
                // matches, the field stays null and addSuppressed does nothing.
                addSuppressedMethod = suppressed
                    .find { method ->
                        (method.name == "addSuppressed") && (method.parameterTypes.singleOrNull() == Throwable::class.java)
                    }

                val getList = suppressed.find { method -> method.name == "getSuppressed" }
            }
        }
    }
