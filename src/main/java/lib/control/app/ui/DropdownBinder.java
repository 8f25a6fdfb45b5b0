package lib.control.app.ui;

import android.view.ViewGroup;

import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.ui.DeviceDropdownButton;

import dropdown.DropdownButtonPopup;

/**
 * Lists the device names in the popup of a {@link DeviceDropdownButton} (written for the build:
 * the first commit constructs it as lib.control.app.ui.DropdownBinder(button) but holds no file
 * of it).
 */
public final class DropdownBinder implements DropdownButtonPopup.Binder {

    public final DeviceDropdownButton button;

    public DropdownBinder(DeviceDropdownButton button) {
        this.button = button;
    }

    @Override
    public DropdownButtonPopup create(ViewGroup group) {
        DropdownButtonPopup popup = new DropdownButtonPopup(R.layout.popup_dropdown_item_1, button, group);
        popup.setItems(button.getContext(), DeviceDropdownButton.deviceNameResIds);
        return popup;
    }
}
