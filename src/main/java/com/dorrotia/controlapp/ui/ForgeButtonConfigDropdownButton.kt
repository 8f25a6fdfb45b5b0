/*
 * A dropdown for one button gesture: it shows the gesture's icon and label and lets the user pick
 * a GestureAction. setGesture must run before the action setter or the popup, because both read
 * the lateinit actions list it builds. Each popup is filled from actions, with the current action
 * preselected. Picking an item goes through setSelectedTag(Int), which keeps currentAction in step
 * with the list.
 */
package com.dorrotia.controlapp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import com.dorrotia.controlapp.R

import dropdown.DropdownButton
import dropdown.DropdownButtonPopup

import app.model2.GestureConfig
import app.model2.GestureConfig.ButtonActionType
import app.model2.GestureConfig.GestureAction

class ForgeButtonConfigDropdownButton(context: Context, attrs: AttributeSet) : DropdownButton(context, attrs) {

  private lateinit var gestureImageView: ImageView
  private lateinit var gestureTextView: TextView

  lateinit var actions: Array<GestureAction>

  // Written directly when an item is picked, without the checks of the public setter
  private var currentAction: GestureAction = GestureAction.NONE
  var action: GestureAction
    get() = currentAction
    set(value) {
      // An action not offered for this gesture falls back to NONE instead of being stored.
      currentAction = if (actions.indexOf(value) < 0) GestureAction.NONE else value
      nameTextView.setText(GestureConfig.getLabelResId(currentAction))
    }

  override fun getLayout(): Int =
    R.layout.view_dropdown_button_button_config

  override fun getNameTextViewId(): Int =
    R.id.actionTextView

  /**
   * Names and selection are rebuilt from actions each time a popup is created, so they follow the
   * latest setGesture.
   */
  override fun createPopup(): DropdownButtonPopup? = DropdownButtonPopup.create(this, R.layout.popup_dropdown_button_config) { group ->
    DropdownButtonPopup(R.layout.popup_dropdown_button_config_item, this, group).also {
      setNames(it)
      setSelectedTag(it)
    }
  }

  fun setGesture(gesture: ButtonActionType) {
    gestureImageView.setImageResource(when(gesture) {
      ButtonActionType.LONG_PRESS -> R.drawable.ic_long_press
      ButtonActionType.CLICK_THRICE -> R.drawable.ic_click_thrice
      ButtonActionType.CLICK_TWICE -> R.drawable.ic_click_twice
    })
    gestureTextView.setText(when(gesture) {
      ButtonActionType.LONG_PRESS -> R.string.long_press
      ButtonActionType.CLICK_THRICE -> R.string.click_thrice
      ButtonActionType.CLICK_TWICE -> R.string.click_twice
    })
    // Muting is only offered for the long press
    actions = GestureAction.values()
      .toList()
      .run { if (gesture != ButtonActionType.LONG_PRESS) filter { it != GestureAction.TOGGLE_MUTE } else this }
      .filter { !GestureConfig.excludedActions2.contains(it) }
      .toTypedArray()
  }

  /**
   * A negative selectedIndex means nothing is chosen, and yields null.
   */
  override fun getSelectedName() = if (selectedIndex < 0) null else context.getString(GestureConfig.getLabelResId(actions[selectedIndex]))

  fun getSelectedAction() = if (selectedIndex < 0) null else actions[selectedIndex]

  override fun setSelectedTag(i: Int) {
    super.setSelectedTag(i)
    // selectedIndex is read as the base call leaves it, so action reports the picked item.
    currentAction = actions[selectedIndex]
  }

  private fun setSelectedTag(popup: DropdownButtonPopup) {
    val index = actions.indexOf(currentAction)
    // If the current action is not listed, the popup opens with no change to the selection.
    if (index < 0) return
    selectedIndex = index
    popup.setSelected(index)
  }

  private fun setNames(popup: DropdownButtonPopup) {
    popup.setItems(context, actions.map { GestureConfig.getLabelResId(it) }.toIntArray())
  }

  init {
    gestureImageView = findViewById(R.id.gestureImageView)
    gestureTextView = findViewById(R.id.gestureTextView)
  }
}
