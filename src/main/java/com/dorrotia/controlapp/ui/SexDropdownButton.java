/*
 * A dropdown button that shows its selection as a localized string looked up in sexLabels by the
 * inherited selectedIndex, and opens a popup built from popup_dropdown_1 with an
 * EqualizerEventDispatcher given 12 and this button.
 */
package com.dorrotia.controlapp.ui;

import android.content.Context;
import android.util.AttributeSet;

import dropdown.DropdownButton;
import dropdown.DropdownButtonPopup;
import listeners.EqualizerEventDispatcher;

import com.dorrotia.controlapp.R;

public class SexDropdownButton extends DropdownButton {

    public SexDropdownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayout() {
        return R.layout.view_dropdown_button_1;
    }

    @Override
    public String getSelectedName() {
        int index = selectedIndex;
        // A negative index means nothing is chosen, so null is returned instead of indexing the
        // array.
        if (index < 0) {
            return null;
        } else {
            return getContext().getString(sexLabels[index]);
        }
    }

    @Override
    public final DropdownButtonPopup createPopup() {
        return DropdownButtonPopup.create(this, R.layout.popup_dropdown_1, new EqualizerEventDispatcher(12, this));
    }

    public static final int[] sexLabels = new int[]{
            R.string.male,
            R.string.female,
            R.string.other,
    };
}
