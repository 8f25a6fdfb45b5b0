/*
 * Wraps an exception in Failure so it can be stored as an ordinary value. exceptionOrNull returns
 * the exception for a Failure and null for anything else.
 */
package app.util.functional

import java.io.Serializable

class Result<out T> : Serializable {

    class Failure(
    @JvmField
    val exception: Throwable
) : Serializable {
        /**
         * Two Failures are equal when their exceptions compare equal.
         */
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
        override fun hashCode(): Int = exception.hashCode()
        override fun toString(): String = "Failure($exception)"
    }
    companion object {
        @JvmStatic
        fun exceptionOrNull(value: Any?): Throwable? = (value as? Failure)?.exception
    }
}
