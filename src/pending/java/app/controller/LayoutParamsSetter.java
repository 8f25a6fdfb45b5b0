package app.controller;

import androidx.constraintlayout.widget.ConstraintLayout;

import animation.EarphoneHolder;
import app.bud.control.EarphoneViewHolder;
import earbud.EarbudLayout;
import earphone.ui.EarphoneView;
import event.bus.EventAction;
import listener.AncListener;
import listener.EqualizerView2;
import listener.MusicProcessingListener;
import model.ButtonConfig;
import model.MusicProcessingParam;

/**
 * Applies a layout change or a listener callback, chosen by {@code kind}.
 */
public final class LayoutParamsSetter implements EventAction,
        // CHECKSTYLE:OFF
        EarphoneViewHolder.LayoutValueSetter,
        EarbudLayout.LayoutParamsSetter,
        EarphoneView.LayoutParamsSetter,
        EarphoneHolder.LayoutParamsSetter
// CHECKSTYLE:ON
{
    /**
     * One kind drives both methods. setValue handles kinds 4 to 28, and accept handles 0 to 2.
     * Each method has its own fallback for any other kind.
     */
    public final int kind;
    public final int value;

    /**
     * Arguments arrive as (value, kind), the reverse of the field order. Swapping them silently
     * selects a different branch.
     */
    public LayoutParamsSetter(final int value, final int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void setValue(final ConstraintLayout.LayoutParams layoutParams) {
        // Each branch writes the raw value unchanged. Kinds 6, 18 and 25 set width and height
        // together, so a value of 40 gives a 40 by 40 box.
        switch (kind) {
            case 4:
                layoutParams.width = value;
                return;

            case 5:
                layoutParams.leftMargin = value;
                return;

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

            // Kinds 0 to 3 and anything above 28 end up here and set height.
            default:
                layoutParams.height = value;
                return;
        }
    }

    // CHECKSTYLE:OFF
    @Override
    public void accept(final Object object) {
        // The object must be the listener type its kind expects, or the cast throws
        // ClassCastException.
        switch (kind) {
            case 0:
                ((AncListener) object).onAncStateChanged();
                return;

            // The count is always ButtonConfig.TOGGLES_COUNT. Only the second argument comes from
            // value.
            case 1:
                ((EqualizerView2) object).onCountReceived(ButtonConfig.TOGGLES_COUNT, value);
                return;

            case 2:
                ((EqualizerView2) object).onValueReceived(value);
                return;

            // Every kind except 0, 1 and 2 reports USER_SET_BANDS_NUMBER and ignores value.
            default:
                ((MusicProcessingListener) object).onParamChanged(MusicProcessingParam.USER_SET_BANDS_NUMBER);
                return;
        }
    }
    // CHECKSTYLE:ON
}
