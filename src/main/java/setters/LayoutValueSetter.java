package setters;

import androidx.constraintlayout.widget.ConstraintLayout;

import animation.EarphoneHolder;

/**
 * Writes value into the ConstraintLayout.LayoutParams field that a card property animates, picked
 * by kind; the Voca card (EarphoneHolder) uses kind 29, the box height.
 */
public final class LayoutValueSetter implements EarphoneHolder.LayoutParamsSetter {

    public final int value;
    public final int kind;

    public LayoutValueSetter(int value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void setValue(ConstraintLayout.LayoutParams params) {
        switch (kind) {
            case 29: // boxHeight
                params.height = value;
                break;
            default:
                break;
        }
    }
}
