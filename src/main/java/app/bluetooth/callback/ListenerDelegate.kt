/*
 * Forwards each accepted value to a replaceable listener, throwing NullPointerException while no
 * listener is set.
 */
package app.bluetooth.callback

import androidx.core.util.Consumer

class ListenerDelegate<T>: Consumer<T> {
    var listener: Consumer<T>? = null
    override fun accept(t: T) {
        (listener ?: throw NullPointerException("Listener is not set.")).accept(t)
    }
}
