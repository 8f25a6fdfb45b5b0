package savedstate

import android.annotation.SuppressLint
import android.os.Bundle
import collection.KeyValueMap

/**
 * Keeps [SavedStateProvider]s by key and hands out restored state once per key
 * through [consumeRestoredStateForKey].
 */
@SuppressLint("RestrictedApi")
class SavedStateRegistry {

    var restored = false

    var restoredState: Bundle? = null

    /**
     * Must be true before consumeRestoredStateForKey is called; while it is false that method
     * throws instead of returning null.
     */
    var isRestoreAllowed = false

    val components = KeyValueMap<String, SavedStateProvider>()

    /**
     * Callback that receives a [SavedStateRegistryOwner].
     */
    interface OwnerCallback {
        fun run(owner: SavedStateRegistryOwner)
    }

    /**
     * Defines an interface for allowing components to provide their own state.
     */
    fun interface SavedStateProvider {
        /** Save your state here */
        fun saveState(): Bundle
    }

    /**
     * Returns the restored state stored under [key] and removes it, so it is handed out
     * only once. Drops the restored state entirely when nothing is left in it.
     *
     * @param key The key the state was stored under
     * @return The stored state, or null if there is no restored state
     * @throws IllegalStateException if restoring is not allowed yet
     */
    fun consumeRestoredStateForKey(key: String): Bundle? {
        if (!isRestoreAllowed) {
            throw IllegalStateException("You can consumeRestoredStateForKey " +
                    "only after super.onCreate of corresponding component")
        }
        // With no restored state, every key yields null without touching anything.
        val restoredState = restoredState ?: run {
            return null
        }
        val result = restoredState.getBundle(key)

        // Removing the key makes a second call for the same key return null.
        this.restoredState?.remove(key)

        // Once the last key is gone the whole bundle is dropped, so later calls take the early
        // null exit.
        if (this.restoredState?.isEmpty != false) {
            this.restoredState = null
        }
        return result
    }

    /**
     * Registers [provider] under [key].
     *
     * @param key       The key to associate with the [SavedStateProvider].
     * @param provider  The SavedStateProvider to associate with the key.
     * @throws IllegalArgumentException if there is already a [SavedStateProvider]
     * registered with the given key.
     */
    fun registerSavedStateProvider(key: String, provider: SavedStateProvider) {
        // A non-null previous value means the key already had a provider, which is reported as an
        // error.
        val previous = components.putIfAbsent(key, provider)

        if (previous != null) {
            throw IllegalArgumentException("SavedStateProvider with the given " +
                    "key is already registered")
        }
    }

}
