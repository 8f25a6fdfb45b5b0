/*
 * Provides a dropdown button for choosing among four race options, with its own button and popup
 * layouts, and shows the selected option's localized name.
 */
package com.dorrotia.controlapp.ui;

import android.content.Context;
import android.util.AttributeSet;

import dropdown.DropdownButton;
import dropdown.DropdownButtonPopup;
import listeners.EqualizerEventDispatcher;

import com.dorrotia.controlapp.R;

public class RaceDropdownButton extends DropdownButton {

    /**
     * Indexed by selectedIndex. RACE_NAMES holds the matching plain names in the same order.
     */
    public static final int[] RACE_NAME_RES = {
        R.string.race_malay,
        R.string.race_chinese,
        R.string.race_indian,
        R.string.race_others
    };

    public static final String[] RACE_NAMES = {
        "Malay",
        "Chinese",
        "Indian",
        "Others"
    };

    public RaceDropdownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayout() {
        return R.layout.view_dropdown_button_1;
    }

    @Override
    public String getSelectedName() {
        // A negative selectedIndex means nothing is selected, and it yields null.
        return selectedIndex < 0 ? null : getContext().getString(RACE_NAME_RES[this.selectedIndex]);
    }

    @Override
    public final DropdownButtonPopup createPopup() {
        // The popup receives a dispatcher built with a fixed code and this button.
        return DropdownButtonPopup.create(
            this, 
            R.layout.popup_dropdown_1,
            new EqualizerEventDispatcher(11, this)
        );
    }
}
