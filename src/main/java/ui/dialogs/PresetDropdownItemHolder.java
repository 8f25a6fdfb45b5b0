/*
 * Equalizer preset dropdown popup that adds a tailor button and a bullet image marking whether
 * preset -1001 is the current one.
 */
package ui.dialogs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorrotia.controlapp.R;

import app.listeners.ClickDispatcher;
import dropdown.DropdownButtonPopup;

public final class PresetDropdownItemHolder extends DropdownButtonPopup {

    public final static int DEFAULT_FLAG = 0;

    public final View tailorButton;
    public final ImageView tailorBulletImage;

    public PresetDropdownItemHolder(ViewGroup parent, View button) {
        super(R.layout.popup_dropdown_equalizer_preset_item, button, parent);
        // Both views are looked up in parent rather than in the popup's own layout. The bullet
        // starts hidden until onPresetChanged reports -1001.
        tailorButton = parent.findViewById(R.id.tailorButton);
        tailorBulletImage = (ImageView) parent.findViewById(R.id.tailorBulletImageView);
        tailorBulletImage.setVisibility(View.GONE);
    }

    @Override
    public final void bind(String[] presets, int[] presetIds, ViewGroup header) {
        // The base binding of presets and ids runs before the tailor button gets its listener.
        super.bind(presets, presetIds, header);

        // The tailor button selects the tailor preset (-1001) and dismisses. Binding again replaces
        // this listener rather than adding a second one.
        View.OnClickListener tailorButtonListener = new ClickDispatcher(19, this);
        tailorButton.setOnClickListener(tailorButtonListener);
    }

    @Override
    public final void onPresetChanged(int presetId) {
        super.onPresetChanged(presetId);
        // The base class handles the change first; then the bullet is shown for -1001 and hidden
        // for every other id.
        tailorBulletImage.setVisibility(presetId == -1001 ? View.VISIBLE : View.GONE);
    }
}
