/*
 * One ear's panel: an ear label plus three action dropdowns for slide up/down, click thrice and
 * long press. Dropdown i and gestureTypes[i] refer to the same gesture. The constructor gives each
 * dropdown its gesture and, on click, reports that gesture code and the dropdown's selected action
 * to the listener. setConfig pushes a stored ActionConfig into the dropdowns, and setEnabled
 * passes the flag down to each of them.
 */
package com.dorrotia.controlapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.model2.GestureSettings;

import com.dorrotia.controlapp.R;

public class ButtonConfigsEarGroup extends ConstraintLayout {

    /** Told the gesture code and the action picked for it. */
    public interface OnChangeListener {
        void onChanged(byte gesture, byte action);
    }

    // slide up/down, click thrice, long press
    public static final byte[] gestureTypes = new byte[]{4, 2, 3};

    public TextView                      earText;
    public ButtonConfigDropdownButton[]  dropdownButtons;
    public ButtonConfigsEarGroup.OnChangeListener onChangeListener;

    public ButtonConfigsEarGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(getContext(), R.layout.view_button_configs_ear_group, this);

        earText = findViewById(R.id.earTextView);
        dropdownButtons = new ButtonConfigDropdownButton[]{findViewById(R.id.slideUpDownDropdownButton),
                findViewById(R.id.tripleClickDropdownButton),
                findViewById(R.id.longPressDropdownButton)};

        for (int i = 0; i < dropdownButtons.length; i ++) {
            dropdownButtons[i].setGesture(gestureTypes[i]);
            // An effectively final copy of the loop index so the click lambda can capture it.
            final int index = i;
            // The listener is read at click time, so it may be set after construction; while it is
            // null, clicks are ignored.
            dropdownButtons[i].setOnClickListener(() -> { if (onChangeListener != null) onChangeListener.onChanged(gestureTypes[index], dropdownButtons[index].getSelectedAction()); });
        }
    }

    public void setEar(int ear) {
        // 0 selects the left label; any other value selects the right label.
        earText.setText(ear == 0 ? R.string.ear_left : R.string.ear_right);
    }

    public void setConfig(GestureSettings.ActionConfig config) {
        for (int i = 0; i < dropdownButtons.length; i ++) {
            byte action;
            // The switch is on the gesture code rather than the index, so reordering gestureTypes
            // keeps each config field with its gesture; an unknown code gives action 0.
            switch (gestureTypes[i]) {
                case 4:
                    action = config.slideUpDown; break;
                case 2:
                    action = config.clickThrice; break;
                case 3:
                    action = config.longPress; break;
                default:
                    action = 0;
            }
            // setAction falls back to 0 if the configured code is not allowed for that gesture.
            dropdownButtons[i].setAction(action);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        for (ButtonConfigDropdownButton b : dropdownButtons) {
            b.setEnabled(enabled);
        }
    }

    public void setOnChangeListener(OnChangeListener listener) {
        onChangeListener = listener;
    }
}
