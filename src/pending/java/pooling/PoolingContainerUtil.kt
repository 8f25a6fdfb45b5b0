package pooling

import android.view.View
import androidx.core.view.allViews
import com.dorrotia.controlapp.R

/**
 * Walks subtree of [this] View and calls [PoolingContainerListener.onRelease] listeners.
 */
fun View.releasePoolingListeners() {
    for (view in allViews) {
        // A view without a holder gets an empty one stored in its tag, so this walk tags every
        // view.
        val holder = view.getTag(R.id.pooling_container_listener_holder_tag) as PoolingContainerListenerHolder?
            ?: PoolingContainerListenerHolder().also {
                view.setTag(R.id.pooling_container_listener_holder_tag, it)
            }

        // iterate from last to first
        for (i in holder.listeners.lastIndex downTo 0) {
            holder.listeners[i].onRelease()
        }
    }
}
