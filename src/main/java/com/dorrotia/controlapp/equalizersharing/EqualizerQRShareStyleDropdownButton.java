/*
 * Dropdown button that offers two QR share styles, black and white, and reports the chosen one by
 * name. The selected index picks a string resource from styleNames, and the popup is built on a
 * shared layout whose choices pass through an EqualizerEventDispatcher.
 */
package com.dorrotia.controlapp.equalizersharing;

import android.content.Context;
import android.util.AttributeSet;

import dropdown.DropdownButton;
import dropdown.DropdownButtonPopup;
import com.dorrotia.controlapp.R;
import listeners.EqualizerEventDispatcher;
import ui.dialogs.ThemeColor;

public class EqualizerQRShareStyleDropdownButton extends DropdownButton {

    public EqualizerQRShareStyleDropdownButton(Context context, AttributeSet attributeSet){ super(context, attributeSet); }

    @Override
    public int getLayout(){ return R.layout.view_dropdown_button_equalizer_qr_share_style; }

    public static final int[] styleNames = new int[] { R.string.dialog_equalizer_qr_share_style_black, R.string.dialog_equalizer_qr_share_style_white };

    @Override
    public String getSelectedName(){ return selectedIndex<0 ?null :getContext().getString(styleNames[selectedIndex]); }

    /** Shows the selected style's name in the screen's theme colour. */
    public void setFlavor(ThemeColor flavor){ nameTextView.setTextColor(flavor.color(getContext())); }

    @Override
    public final DropdownButtonPopup createPopup(){
        EqualizerEventDispatcher listener = new EqualizerEventDispatcher(4, this);
        return DropdownButtonPopup.create(this, R.layout.popup_dropdown_1, listener);
    }

}
