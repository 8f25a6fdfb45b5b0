package app.earphone.ui;

import androidx.constraintlayout.widget.ConstraintLayout;

import animation.EarphoneHolder;

/**
 * Reads the ConstraintLayout.LayoutParams field that a card property animates, picked by kind:
 * kinds 0 to 5 serve EarphoneViewHolder, 6 to 13 EarphoneHolder.
 */
public final class LayoutPositionGetter implements EarphoneViewHolder.LayoutValueGetter, EarphoneHolder.LayoutParamsGetter {

    public final int kind;

    public LayoutPositionGetter(int kind) {
        this.kind = kind;
    }

    @Override
    public int getValue(ConstraintLayout.LayoutParams params) {
        switch (kind) {
            case 1: // stateImageTop
            case 4: // earphoneTop
            case 9: // stateImageTop
            case 11: // earphoneTop
                return params.topMargin;
            case 3: // boxHeight
            case 6: // frameHeight
            case 8: // earphoneHeight
                return params.height;
            case 12: // boxWidth
                return params.width;
            default: // 0 stateTextLeft, 2 nameLeft, 5 boxLeft, 7 rightEarphoneLeft, 10 stateTextLeft, 13 stateImageLeft
                return params.leftMargin;
        }
    }

    @Override
    public int measure(ConstraintLayout.LayoutParams params) {
        return getValue(params);
    }
}
