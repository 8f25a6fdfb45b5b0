/*
 * Inflates one ear's panel: a left/right label and three gesture dropdowns. The buttons array and
 * gestures pair up by index. Each button receives its gesture and a ForgeButtonHandler that
 * carries this group and its index. setConfig pushes a band's actions into all three buttons.
 */
package com.dorrotia.controlapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dorrotia.controlapp.R

import app.controller.ForgeButtonHandler

import app.model2.GestureConfig
import app.model2.GestureConfig.ButtonActionType

class ForgeButtonConfigsEarGroup(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

  private lateinit var earTextView: TextView
  private lateinit var buttons: Array<ForgeButtonConfigDropdownButton>

  var onChangeListener: ((GestureConfig.ButtonActionType, GestureConfig.GestureAction) -> Unit)? = null

  init {
    // Passing this as root attaches the layout, so the findViewById calls below can find its
    // children.
    let { View.inflate(context, R.layout.view_forge_button_configs_ear_group, it) }
    earTextView = findViewById(R.id.earTextView)
    buttons = arrayOf<ForgeButtonConfigDropdownButton>(
      findViewById(R.id.clickTwiceDropdownButton),
      findViewById(R.id.clickThriceDropdownButton),
      findViewById(R.id.longPressDropdownButton)
    ).also { it.indices.forEach { i ->
      val button = it[i]
      button.setGesture(gestures[i])
      val handler = ForgeButtonHandler(button, this, i)
      button.setOnClickListener(handler)
    } }
  }

  /**
   * Any value other than 0 shows the right-ear label.
   */
  fun setEar(i: Int) { earTextView.setText(if (i == 0) R.string.ear_left else R.string.ear_right) }

  /**
   * Each button's setter turns actions not offered for its gesture into NONE.
   */
  fun setConfig(config: GestureConfig.EqBand) { buttons.indices.forEach { buttons[it].action = config.getAction(gestures[it]) } }

  override fun setEnabled(b: Boolean) {
    super.setEnabled(b)
    buttons.forEach { it.isEnabled = b }
  }

  companion object {
    /**
     * This order must match the buttons array: double click, triple click, long press.
     */
    val gestures = arrayOf(ButtonActionType.CLICK_TWICE, ButtonActionType.CLICK_THRICE, ButtonActionType.LONG_PRESS)
  }
}
