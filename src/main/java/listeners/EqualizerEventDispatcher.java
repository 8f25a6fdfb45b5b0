package listeners;

import android.content.Context;
import android.view.ViewGroup;

import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.audio.TonePlayer;
import com.dorrotia.controlapp.equalizersharing.EqualizerQRShareStyleDropdownButton;
import com.dorrotia.controlapp.ui.BandSliderView;
import com.dorrotia.controlapp.ui.RaceDropdownButton;
import com.dorrotia.controlapp.ui.SexDropdownButton;

import dropdown.DropdownButton;
import dropdown.DropdownButtonPopup;

/**
 * Shared callback of the widgets, picked by kind on an owner (written for the build: the first
 * commit constructs it as listeners.EqualizerEventDispatcher(kind, owner) but holds no file of
 * it). As a popup binder the kind names the dropdown whose items it lists: 4 the QR share style,
 * 11 race, any other sex. As the listener of a {@link BandSliderView} the owner is the
 * EqualizerView and the kind is the slider's position in it. RunInPlugin hands one to
 * TonePlayer.create as the player's callback.
 */
public final class EqualizerEventDispatcher implements DropdownButtonPopup.Binder, BandSliderView.OnValueChangeListener, TonePlayer.Callback {

    public final int kind;
    public final Object owner;

    public EqualizerEventDispatcher(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public DropdownButtonPopup create(ViewGroup group) {
        DropdownButton button = (DropdownButton) owner;
        Context context = button.getContext();
        DropdownButtonPopup popup = new DropdownButtonPopup(R.layout.popup_dropdown_item_1, button, group);
        switch (kind) {
            case 4:
                popup.setItems(context, EqualizerQRShareStyleDropdownButton.styleNames);
                break;
            case 11:
                popup.setItems(context, RaceDropdownButton.RACE_NAME_RES);
                break;
            default:
                popup.setItems(context, SexDropdownButton.sexLabels);
                break;
        }
        return popup;
    }
}
