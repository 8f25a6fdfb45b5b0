/*
 * Writes one stored int into a ConstraintLayout.LayoutParams, with a stored kind choosing which
 * fields change. It acts as the single setValue callback for four earphone view-holder interfaces.
 * Most kinds set one of width, height, topMargin or leftMargin, and a few set width and height
 * together. Its kind-to-field table is its own: kind 4 sets width here but topMargin in
 * LayoutMarginSetter.
 */
package app.controller;

import androidx.constraintlayout.widget.ConstraintLayout;

import animation.EarphoneHolder;
import app.bud.control.EarphoneViewHolder;

/**
 * Applies a layout change, chosen by {@code kind}. (The merged GAIA listener callbacks of the
 * first commit, reached only by the library's feature broadcasters, are not kept.)
 */
public final class LayoutParamsSetter implements
        // CHECKSTYLE:OFF
        EarphoneViewHolder.LayoutValueSetter,
        app.device.ui.EarphoneViewHolder.LayoutParamsSetter,
        app.earphone.ui.EarphoneViewHolder.LayoutValueSetter,
        EarphoneHolder.LayoutParamsSetter
// CHECKSTYLE:ON
{
    /**
     * setValue handles kinds 4 to 28, with a fallback for any other kind.
     */
    public final int kind;
    /**
     * Copied as is into the chosen fields, with no range check.
     */
    public final int value;

    /**
     * Value comes first and kind second. Both are int, so swapped arguments compile and select a
     * different field.
     */
    public LayoutParamsSetter(final int value, final int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void setValue(final ConstraintLayout.LayoutParams layoutParams) {
        // Only the passed params object is changed; it is not reassigned to a view here. Several
        // kinds share an effect: kinds 5, 7, 8, 12, 15, 16, 22, 26 and 28 all set leftMargin.
        switch (kind) {
            case 4:
                layoutParams.width = value;
                return;

            case 5:
                layoutParams.leftMargin = value;
                return;

            // Kinds 6, 18 and 25 are the only ones that set both width and height to the same
            // number. For example, new LayoutParamsSetter(48, 18) gives a 48 by 48 size.
            case 6:
                layoutParams.width = value;
                layoutParams.height = value;
                return;

            case 7:
                layoutParams.leftMargin = value;
                return;

            case 8:
                layoutParams.leftMargin = value;
                return;

            case 9:
                layoutParams.height = value;
                return;

            case 10:
                layoutParams.topMargin = value;
                return;

            case 11:
                layoutParams.topMargin = value;
                return;

            case 12:
                layoutParams.leftMargin = value;
                return;

            case 13:
                layoutParams.topMargin = value;
                return;

            case 14:
                layoutParams.width = value;
                return;

            case 15:
                layoutParams.leftMargin = value;
                return;

            case 16:
                layoutParams.leftMargin = value;
                return;

            case 17:
                layoutParams.topMargin = value;
                return;

            case 18:
                layoutParams.width = value;
                layoutParams.height = value;
                return;

            case 19:
                layoutParams.height = value;
                return;

            case 20:
                layoutParams.width = value;
                return;

            case 21:
                layoutParams.height = value;
                return;

            case 22:
                layoutParams.leftMargin = value;
                return;

            case 23:
                layoutParams.topMargin = value;
                return;

            case 24:
                layoutParams.width = value;
                return;

            case 25:
                layoutParams.width = value;
                layoutParams.height = value;
                return;

            case 26:
                layoutParams.leftMargin = value;
                return;

            case 27:
                layoutParams.width = value;
                return;

            case 28:
                layoutParams.leftMargin = value;
                return;

            // Kinds below 4 or above 28 fall through to here and set height.
            default:
                layoutParams.height = value;
                return;
        }
    }
}
