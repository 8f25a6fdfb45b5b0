package app.earphone.ui;

import androidx.constraintlayout.widget.ConstraintLayout;

import animation.EarphoneHolder;

/**
 * Reads the ConstraintLayout.LayoutParams field that a card property animates, picked by kind:
 * kinds 0 to 6 serve EarphoneViewHolder, 7 to 13 EarphoneHolder.
 */
public final class LayoutSizeGetter implements EarphoneViewHolder.LayoutValueGetter, EarphoneHolder.LayoutParamsGetter {

    public final int kind;

    public LayoutSizeGetter(int kind) {
        this.kind = kind;
    }

    @Override
    public int getValue(ConstraintLayout.LayoutParams params) {
        switch (kind) {
            case 0: // earphoneWidth
            case 5: // boxWidth
            case 7: // stateImageSize
            case 13: // earphoneWidth
                return params.width;
            case 3: // frameHeight
            case 4: // earphoneHeight
            case 10: // boxHeight
                return params.height;
            case 6: // boxTop
            case 12: // boxTop
                return params.topMargin;
            default: // 1 leftEarphoneLeft, 2 rightEarphoneLeft, 8 nameLeft, 9 leftEarphoneLeft, 11 boxLeft
                return params.leftMargin;
        }
    }

    @Override
    public int measure(ConstraintLayout.LayoutParams params) {
        return getValue(params);
    }
}
