/*
 * A single type that can be collected as a flow, emitted into as a collector, and closed.
 */
package app.flow

interface SharedCollector<T> : Flow<T>, FlowCollector<T> {
    fun close()
}
