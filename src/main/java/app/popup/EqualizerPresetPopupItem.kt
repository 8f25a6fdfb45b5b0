/*
 * Defines the popup item for the equalizer preset dropdown by passing its item layout, the owning
 * button and the parent view to DropdownButtonPopup.
 */
package app.popup

import dropdown.DropdownButtonPopup
import android.view.ViewGroup
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.forge.dropdown.ForgeEqualizerPresetDropdownButton

class EqualizerPresetPopupItem(view: ViewGroup, button: ForgeEqualizerPresetDropdownButton) : DropdownButtonPopup(
  R.layout.popup_dropdown_forge_equalizer_preset_item,
  button, view)
