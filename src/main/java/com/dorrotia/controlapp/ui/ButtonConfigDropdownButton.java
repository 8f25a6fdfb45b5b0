/*
 * A dropdown that shows an icon and label for one gesture and lets the user pick one action code
 * from the list that gesture allows. setGesture fixes the icon, the label and the allowed codes,
 * and setAction stores a code only if that list holds it. When the popup is built, its item names
 * come from the allowed codes and the current action is marked as selected. Picking an item goes
 * through setSelectedTag, which writes the chosen code back to action. setGesture has to run with
 * a known gesture before setAction or the popup, since both loop over gestureActions.
 */
package com.dorrotia.controlapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.GestureSettings;

import com.dorrotia.controlapp.R;

import dropdown.DropdownButton;
import dropdown.DropdownButtonPopup;

public class ButtonConfigDropdownButton extends DropdownButton {

    public ImageView gestureImage;
    public TextView  gestureText;
    /**
     * Allowed action codes in popup order, so popup item i stands for gestureActions[i].
     */
    public byte[]    gestureActions;

    /**
     * Current action code, forced to 0 when a requested code is not in gestureActions.
     */
    public byte      action;

    public ButtonConfigDropdownButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureImage = findViewById(R.id.gestureImageView);
        gestureText = findViewById(R.id.gestureTextView);
    }

    // gesture codes: 2 click thrice, 3 long press, 4 slide up/down
    public void setGesture(byte gesture) {
        switch (gesture) {
            case 4:
                gestureImage.setImageResource(R.drawable.ic_slide_up_down);
                gestureText.setText(R.string.slide_up_down);
                // Slide up/down offers three actions, while click thrice and long press share the
                // same four.
                gestureActions = new byte[]{0, 2, 5};
                break;
            case 2:
                gestureImage.setImageResource(R.drawable.ic_click_thrice);
                gestureText.setText(R.string.click_thrice);
                gestureActions = new byte[]{0, 7, 4, 12};
                break;
            case 3:
                gestureImage.setImageResource(R.drawable.ic_long_press);
                gestureText.setText(R.string.long_press);
                gestureActions = new byte[]{0, 7, 4, 12};
                break;
            // Any other code clears the icon and text and leaves gestureActions null, so setAction
            // and the popup methods have nothing to loop over.
            default:
                gestureImage.setImageResource(0);
                gestureText.setText("");
                gestureActions = null;
        }
    }

    public byte getAction() {
        return action;
    }

    public void setAction(byte action) {
        // Linear membership test: for gesture 4 with list {0, 2, 5}, action 7 is not found, so 0
        // is stored and the name of action 0 is shown.
        boolean contains = false;
        for (byte value : gestureActions) {
            if (value == action) {
                contains = true;
                break;
            }
        }
        this.action = contains ? action : 0;
        nameTextView.setText(GestureSettings.getActionNameResource(this.action));
    }

    @Override
    public int getLayout() {
        return R.layout.view_dropdown_button_button_config;
    }

    @Override
    public int getNameTextViewId() {
        return R.id.actionTextView;
    }

    @Override
    public final DropdownButtonPopup createPopup() {
        // The popup factory callback hands off to the static createPopup, which fills the items
        // and marks the selection.
        return DropdownButtonPopup.create(this, R.layout.popup_dropdown_button_config, group -> createPopup(this, group));
    }

    public byte getSelectedAction() {
        // No range check here, unlike getSelectedName, so selectedIndex must already point into
        // gestureActions.
        return gestureActions[selectedIndex];
    }

    @Override
    public String getSelectedName() {
        // A negative selectedIndex means nothing is picked and gives null; otherwise the code is
        // mapped to its string resource.
        return selectedIndex < 0 ? null : getContext().getString(GestureSettings.getActionNameResource(gestureActions[selectedIndex]));
    }

    public static DropdownButtonPopup createPopup(ButtonConfigDropdownButton button, ViewGroup parent) {
        DropdownButtonPopup popup = new DropdownButtonPopup(R.layout.popup_dropdown_button_config_item, button, parent);
        // Items must be set before the selection is marked, because marking refers to an item
        // position.
        button.setNames(popup);
        button.setSelectedTag(popup);
        return popup;
    }

    private void setNames(DropdownButtonPopup popup) {
        int[] names = new int[gestureActions.length];
        for (int i = 0; i < gestureActions.length; i++) {
            names[i] = GestureSettings.getActionNameResource(gestureActions[i]);
        }
        popup.setItems(getContext(), names);
    }

    @Override
    public void setSelectedTag(int tag) {
        super.setSelectedTag(tag);
        // Copies the code at selectedIndex into action, so the stored action follows the user's
        // pick.
        action = getSelectedAction();
    }

    private void setSelectedTag(DropdownButtonPopup popup) {
        // There is no break, so if a code appears twice the last match wins; if action is absent,
        // selectedIndex is left as it was and nothing is marked.
        for (int i = 0; i < gestureActions.length; i++) {
            if (action == gestureActions[i]) {
                selectedIndex = i;
                popup.setSelected(selectedIndex);
            }
        }
    }
}
