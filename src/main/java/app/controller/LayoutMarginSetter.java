/*
 * Writes one stored int into a single field of a ConstraintLayout.LayoutParams, with a stored kind
 * number choosing the field. It acts as the layout callback for four earphone view-holder
 * interfaces, and setValue is the one method it supplies for all of them. Each kind maps to
 * exactly one of width, height, topMargin or leftMargin, so a call changes one field and leaves
 * the rest as they were.
 */
package app.controller;

import androidx.constraintlayout.widget.ConstraintLayout;

import animation.EarphoneHolder;
import app.bud.control.EarphoneViewHolder;

/**
 * Applies a layout change, chosen by {@code kind}. (The merged GAIA listener callbacks of the
 * first commit, reached only by the library's feature broadcasters, are not kept.)
 */
public final class LayoutMarginSetter implements
        // CHECKSTYLE:OFF
        EarphoneViewHolder.LayoutValueSetter,
        app.device.ui.EarphoneViewHolder.LayoutParamsSetter,
        app.earphone.ui.EarphoneViewHolder.LayoutValueSetter,
        EarphoneHolder.LayoutParamsSetter
// CHECKSTYLE:ON
{
    /**
     * Kind selects the branch in setValue. Its mapping differs from
     * LayoutParamsSetter, so the same kind number sets different fields in the two classes.
     */
    public final int kind;
    /**
     * The number written into the chosen field. It is copied as is, with no range check, so a
     * negative value reaches width or height unchanged.
     */
    public final int value;

    /**
     * Value comes first and kind second. Both are int, so swapped arguments still compile and make
     * the kind select a different field.
     */
    public LayoutMarginSetter(final int value, final int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void setValue(final ConstraintLayout.LayoutParams layoutParams) {
        // Only the passed params object is changed; nothing here reassigns it to a view. Kinds 5,
        // 6, 9, 10, 16, 20, 23 and 25 all set leftMargin, and kinds 4, 8, 11, 18, 21, 26 and 27
        // all set topMargin, so different kinds can have the same effect. Example: new
        // LayoutMarginSetter(40, 7) sets height to 40.
        switch (kind) {
            case 2:
                layoutParams.width = value;
                return;

            case 3:
                layoutParams.height = value;
                return;

            case 4:
                layoutParams.topMargin = value;
                return;

            case 5:
                layoutParams.leftMargin = value;
                return;

            case 6:
                layoutParams.leftMargin = value;
                return;

            case 7:
                layoutParams.height = value;
                return;

            case 8:
                layoutParams.topMargin = value;
                return;

            case 9:
                layoutParams.leftMargin = value;
                return;

            case 10:
                layoutParams.leftMargin = value;
                return;

            case 11:
                layoutParams.topMargin = value;
                return;

            case 12:
                layoutParams.height = value;
                return;

            case 13:
                layoutParams.height = value;
                return;

            case 14:
                layoutParams.height = value;
                return;

            case 15:
                layoutParams.width = value;
                return;

            case 16:
                layoutParams.leftMargin = value;
                return;

            case 17:
                layoutParams.height = value;
                return;

            case 18:
                layoutParams.topMargin = value;
                return;

            case 19:
                layoutParams.height = value;
                return;

            case 20:
                layoutParams.leftMargin = value;
                return;

            case 21:
                layoutParams.topMargin = value;
                return;

            case 22:
                layoutParams.width = value;
                return;

            case 23:
                layoutParams.leftMargin = value;
                return;

            case 24:
                layoutParams.height = value;
                return;

            case 25:
                layoutParams.leftMargin = value;
                return;

            case 26:
                layoutParams.topMargin = value;
                return;

            case 27:
                layoutParams.topMargin = value;
                return;

            case 28:
                layoutParams.height = value;
                return;

            // Kinds 0, 1, negative kinds and any kind above 28 land here and set leftMargin.
            default:
                layoutParams.leftMargin = value;
        }
    }
}
