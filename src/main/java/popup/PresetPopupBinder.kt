package popup

import android.view.ViewGroup
import app.popup.EqualizerPresetPopupItem
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.forge.dropdown.ForgeEqualizerPresetDropdownButton
import dropdown.DropdownButtonPopup

/**
 * Lists the equalizer presets in the popup of a ForgeEqualizerPresetDropdownButton (written for the
 * build: the first commit constructs it but holds no file of it). names and tags line up by index.
 */
class PresetPopupBinder(
    private val button: ForgeEqualizerPresetDropdownButton,
    private val names: List<String>,
    private val tags: List<Int>
) : DropdownButtonPopup.Binder {
    override fun create(group: ViewGroup): DropdownButtonPopup =
        EqualizerPresetPopupItem(group, button).also {
            it.bind(names.toTypedArray(), tags.toIntArray(), group.findViewById(R.id.listView))
        }
}
