/*
 * Collects by wrapping the caller's collector, together with the caller's coroutine context, and
 * running the builder's block against that wrapper.
 */
package app.flow

import app.flow.internal.SafeCollector
import kotlin.coroutines.coroutineContext

internal abstract class AbstractFlow<T> : Flow<T> {
    final override suspend fun collect(collector: FlowCollector<T>) {
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            (this as FlowBuilder<T>).block(safeCollector)
        } finally {
            // Sits in finally, so it runs even when the block throws or is cancelled.
            safeCollector.releaseIntercepted()
        }
    }
}
