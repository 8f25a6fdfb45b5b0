/*
 * Serves two callback roles from one class. As an event action, it passes the held ButtonConfig
 * and its partner object to an EqualizerView2 property-change hook. As a dropdown selection
 * listener, it reports the chosen action for one gesture slot to the ear group's change listener.
 * Each method casts the held fields to one constructor's types, so only the role matching the
 * constructor used works.
 */
package app.controller

import listener.EqualizerView2
import dropdown.DropdownButton as DropdownMenu
import com.dorrotia.controlapp.ui.ForgeButtonConfigDropdownButton
import com.dorrotia.controlapp.ui.ForgeButtonConfigsEarGroup
import event.bus.EventAction
import model.ButtonAction
import model.ButtonConfig

// The held objects depend on which constructor built the handler.
class ForgeButtonHandler : EventAction<Any?>, DropdownMenu.OnSelectListener {
    private val index: Int
    private val button: Any
    private val group: Any

    constructor(index: Int, source: ButtonConfig, sink: ButtonAction) {
        this.index = index
        this.button = source
        this.group = sink
    }

    constructor(button: ForgeButtonConfigDropdownButton, group: ForgeButtonConfigsEarGroup, index: Int) {
        this.button = button
        this.group = group
        this.index = index
    }

    /**
     * Needs the first constructor, since button is cast to ButtonConfig, and the incoming value
     * must be an EqualizerView2.
     */
    override fun accept(value: Any?) {
        (value as EqualizerView2).onPropertyChanged(button as ButtonConfig, group)
    }

    override fun onSelectionChanged() {
        val button = button as ForgeButtonConfigDropdownButton
        val group = group as ForgeButtonConfigsEarGroup
        val selectedAction = button.getSelectedAction()
        // No selection sends no callback; index picks the gesture from the group's gestures, so it
        // must lie within that list's range.
        if (selectedAction != null) {
            group.onChangeListener?.invoke(ForgeButtonConfigsEarGroup.gestures[index], selectedAction)
        }
    }
}
