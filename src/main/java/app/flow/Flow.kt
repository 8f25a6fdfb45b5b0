/*
 * A source of values, delivered to a collector when collect is suspended on.
 */
package app.flow

interface Flow<out T> {
    suspend fun collect(collector: FlowCollector<T>)
}
