/*
 * Mutable list holding the pooling listeners registered on one view.
 */
package pooling

class PoolingContainerListenerHolder {
    val listeners = arrayListOf<PoolingContainerListener>()
}
