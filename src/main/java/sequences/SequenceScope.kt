/*
 * An abstract scope with suspend methods that emit a single View or yield every item of an
 * iterator of T.
 */
package sequences

import android.view.View

abstract class SequenceScope<in T> {
    abstract suspend fun emit(value: View)

    abstract suspend fun yieldAll(iterator: Iterator<T>)
}
