/*
 * A receiver of values, handed to it one at a time through suspending emit.
 */
package app.flow

interface FlowCollector<in T> {
    suspend fun emit(value: T)
}
