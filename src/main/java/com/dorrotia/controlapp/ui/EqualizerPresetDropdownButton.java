/*
 * A dropdown for choosing an equalizer preset, listing the built-in presets first and then the
 * custom names the Equalizer returns. Each item has an id: built-in preset i keeps id i, and
 * custom name i gets id -1 - i. getSelectedName decodes that id scheme. createPopup measures a
 * downward layout, shows it below the button if it fits on screen, and otherwise builds an upward
 * layout and shows it above. setEqualizer must be called before a popup or a custom name is
 * needed.
 */
package com.dorrotia.controlapp.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.model2.Equalizer;

import com.dorrotia.controlapp.R;

import dropdown.DropdownButton;
import dropdown.DropdownButtonPopup;
import ui.dialogs.PresetDropdownItemHolder;

public class EqualizerPresetDropdownButton extends DropdownButton {

    public static final int DEFAULT_PRESET = 0;

    public Equalizer equalizer;

    public EqualizerPresetDropdownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayout() {
        return R.layout.view_dropdown_button_equalizer_preset;
    }

    @Override
    public String getSelectedName() {
        final Context context = getContext();
        // -1001 is checked before the general negative case, so it shows the equalizer_tailor_id
        // text instead of a custom name.
        if (selectedIndex == -1001) {
            return context.getString(R.string.equalizer_tailor_id);
        } else if (selectedIndex < 0) {
            // This reverses the custom id scheme: id -1 gives custom index 0, and id -3 gives
            // index 2.
            return equalizer.getAllNames(context)[-1 - selectedIndex];
        } else {
            return context.getString(Equalizer.PRESET_NAMES[selectedIndex]);
        }
    }

    @Override
    public final DropdownButtonPopup createPopup() {
        final Context context = getContext();

        String[] customNames = equalizer.getAllNames(context);
        // One combined list whose first part holds the presets and whose rest holds the custom
        // names, with ids kept parallel to it.
        String[] names = new String[Equalizer.PRESET_NAMES.length + customNames.length];
        int[] ids = new int[names.length];

        // Add preset names
        for (int i = 0; i < Equalizer.PRESET_NAMES.length; i ++) {
            names[i] = context.getString(Equalizer.PRESET_NAMES[i]);
            ids[i] = i;
        }
        // then custom names
        for (int i = 0; i < customNames.length; i ++) {
            names[Equalizer.PRESET_NAMES.length + i] = customNames[i];
            // With P built-in presets, custom name 0 sits at position P with id -1, and custom
            // name 1 sits at P + 1 with id -2.
            ids[Equalizer.PRESET_NAMES.length + i] = -1 - i;
        }

        PresetDropdownItemHolder popup;

        final int[] location = new int[2];
        getLocationOnScreen(location);
        // The button's top edge in screen pixels, used to judge the room left below it.
        final int offsetY = location[1];

        // trying downward popup
        View downwardView = LayoutInflater.from(context).inflate(R.layout.popup_dropdown_equalizer_preset_downward, (ViewGroup) getRootView(), false);
        popup = new PresetDropdownItemHolder((ViewGroup) downwardView, this);
        popup.bind(names, ids, (ViewGroup) downwardView.findViewById(R.id.listView));
        // MeasureSpec 0 is UNSPECIFIED in both directions, so this gives the popup's natural
        // height for the fit test.
        downwardView.measure(0, 0);
        Point windowSize = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(windowSize);
        int measuredHeight = downwardView.getMeasuredHeight();
        int itemHeight = measuredHeight / popup.items.length;
        // The popup goes downward only if its height plus one spare item, the button's top and the
        // button's height fit the screen; for example, 800 + 100 + 1000 + 100 = 2000 is not below
        // 1920, so it opens upward.
        boolean downward = (measuredHeight + itemHeight + offsetY + getHeight()) < windowSize.y;
        if (downward) {
            popup.showAsDropDown(this);
        } else {
            // downward is not enough for this popup to appear
            View upwardView = LayoutInflater.from(getContext()).inflate(R.layout.popup_dropdown_equalizer_preset_upward, (ViewGroup) getRootView(), false);
            popup = new PresetDropdownItemHolder((ViewGroup) upwardView, this);
            popup.bind(names, ids, (ViewGroup) upwardView.findViewById(R.id.listView));

            upwardView.measure(0, 0);
            measuredHeight = upwardView.getMeasuredHeight();
            // A negative y offset of the popup height plus the button height moves the popup from
            // below the button to just above it.
            popup.showAsDropDown(this, 0, -(measuredHeight + getHeight()));
        }

        return popup;
    }

    public void setEqualizer(Equalizer equalizer) {
        this.equalizer = equalizer;
    }
}
