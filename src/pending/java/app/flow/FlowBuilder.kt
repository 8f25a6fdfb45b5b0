/*
 * Holds the suspending block that AbstractFlow runs against a wrapped collector on every collect
 * call.
 */
package app.flow

internal class FlowBuilder<T>(
    @JvmField val block: suspend FlowCollector<T>.() -> Unit
) : AbstractFlow<T>()
