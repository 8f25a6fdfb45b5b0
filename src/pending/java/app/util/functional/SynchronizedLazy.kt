/*
 * Computes a value on first read and caches it for every later read. It uses double-checked
 * locking so that the initializer completes at most once even when threads race. The volatile
 * field holds the ExceptionUtils sentinel until a value is stored. Readers first check it without
 * locking and enter the synchronized block only while it is still unset. The value is computed
 * inside that block, and then the initializer is dropped.
 */
package app.util.functional

import java.io.Serializable

internal class SynchronizedLazy<out T>(initializer: (() -> T)) : ValueHolder<T>, Serializable {
    private var initializer: (() -> T)? = initializer
    // ExceptionUtils doubles as the "not computed yet" marker
    @Volatile private var _value: Any? = ExceptionUtils
    /**
     * The lock is the instance itself, so outside code that synchronizes on this object contends
     * for the same lock.
     */
    private val lock = this

    override val value: T
        get() {
            val _v1 = _value
            // Any stored result, null included, differs from the sentinel, so a null result is
            // cached as well.
            if (_v1 !== ExceptionUtils) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            return synchronized(lock) {
                // The field is checked again under the lock because another thread may have stored
                // the value while this one waited.
                val _v2 = _value
                if (_v2 !== ExceptionUtils) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    // If the initializer throws, _value keeps the sentinel and the initializer is
                    // kept, so the next read tries again.
                    val typedValue = initializer!!()
                    _value = typedValue
                    // Dropping the initializer frees the lambda and anything it captured once the
                    // value is stored.
                    initializer = null
                    typedValue
                }
            }
        }

    /**
     * Reading the text form never triggers the computation.
     */
    override fun toString(): String = if (_value !== ExceptionUtils) value.toString() else "Lazy value not initialized yet."

}
