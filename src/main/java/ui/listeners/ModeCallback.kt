/*
 * Forwards a slider callback to the owner's optional listeners: mode 0 calls the change listener,
 * any other mode the stop-dragging one, and null listeners do nothing.
 */
package ui.listeners

import com.dorrotia.controlapp.forge.soundeffect.ForgeSoundControlHighView
import com.dorrotia.controlapp.forge.ui.ForgeLeakthroughSlider

class ModeCallback(
    private val owner: ForgeSoundControlHighView,
    private val mode: Int,
) : ForgeLeakthroughSlider.Callback {
    override fun call() {
        when (mode) {
            0 -> owner.onLeakthroughChangeListener?.invoke()
            else -> owner.onLeakthroughStopDraggingListener?.invoke()
        }
    }
}
