package savedstate

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class RegistryObserver(
    val registry: SavedStateRegistry
) : LifecycleEventObserver {

    /**
     * Both branches are empty, so every lifecycle event, start and stop included, leaves the
     * registry untouched.
     */
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            // Nothing is done when the owner starts.
        } else if (event == Lifecycle.Event.ON_STOP) {
            // Nothing is done when the owner stops.
        }
    }

}
