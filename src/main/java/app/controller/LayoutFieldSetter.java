package app.controller;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Writes one field of a view's ConstraintLayout.LayoutParams for the animated properties of the
 * Aero Pro card, app.device.ui.EarphoneViewHolder (written for the build: the first commit
 * constructs it as LayoutFieldSetter(value, kind) but holds no file of it). The kind names the
 * card property: 12 rightEarphoneLeft, 13 boxTop, 14 boxWidth, 15 stateTextLeft, 16 boxLeft,
 * 17 earphoneTop, 18 stateImageSize (width and height), 19 earphoneHeight, 20 earphoneWidth.
 */
public final class LayoutFieldSetter implements app.device.ui.EarphoneViewHolder.LayoutParamsSetter {

    public final int value;
    public final int kind;

    public LayoutFieldSetter(int value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void setValue(ConstraintLayout.LayoutParams layoutParams) {
        switch (kind) {
            case 13:
            case 17:
                layoutParams.topMargin = value;
                return;
            case 14:
            case 20:
                layoutParams.width = value;
                return;
            case 18:
                layoutParams.width = value;
                layoutParams.height = value;
                return;
            case 19:
                layoutParams.height = value;
                return;
            default: // 12, 15, 16
                layoutParams.leftMargin = value;
        }
    }
}
