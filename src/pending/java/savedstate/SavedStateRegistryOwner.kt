package savedstate

import androidx.lifecycle.LifecycleOwner

/**
 * Interface marking a class as having a SavedStateRegistry
 */
interface SavedStateRegistryOwner : LifecycleOwner {
    /** SavedStateRegistry of this SavedStateRegistryOwner */
    val savedStateRegistry: SavedStateRegistry
}
