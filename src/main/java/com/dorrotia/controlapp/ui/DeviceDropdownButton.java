/*
 * Dropdown button whose choices are the string resources listed in deviceNameResIds. It turns the
 * selected index into a localized name, and supplies its own button layout plus a popup built from
 * a popup layout and a DropdownBinder tied to this button.
 */
package com.dorrotia.controlapp.ui;

import android.content.Context;
import android.util.AttributeSet;

import lib.control.app.ui.DropdownBinder;
import dropdown.DropdownButton;
import dropdown.DropdownButtonPopup;

import com.dorrotia.controlapp.R;

public
class DeviceDropdownButton extends DropdownButton {

    /**
     * Array position is the selectedIndex value for each name; with one entry, only index 0 maps
     * to a name.
     */
    public static final int[] deviceNameResIds = {
        R.string.device_name_aero_tws,
    };

    public
    DeviceDropdownButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }//DeviceDropdownButton()

    @Override
    public
    String getSelectedName() {
        // A negative selectedIndex means nothing is chosen, so null is returned before the array
        // is read.
        if (selectedIndex < 0)
            return null;
        String name = getContext().getString(deviceNameResIds[this.selectedIndex]);
        return name;
    }//getSelectedName()

    @Override
    public
    DropdownButtonPopup createPopup() {
        return DropdownButtonPopup.create(this, R.layout.popup_dropdown_1, new DropdownBinder(this));
    }//createPopup()

    @Override
    public
    int getLayout() {
        return R.layout.view_dropdown_button_1;
    }//getLayout()
}
