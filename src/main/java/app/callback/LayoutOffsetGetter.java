package app.callback;

import androidx.constraintlayout.widget.ConstraintLayout;

import bluetooth.BudConnection;
import com.dorrotia.controlapp.aero.AeroService;
import events.AeroEventHub;

/**
 * Shared event and layout getter whose behaviour is selected by kind (written for the build: the
 * first commit constructs it but holds no file of it). As an AeroEventHub event: 8 tells a
 * BudListener that the button configuration changed, 14 tells an AeroListener that Bluetooth went
 * off. As a layout getter of the device-list cards, 23 to 29 read the field of the view's
 * ConstraintLayout.LayoutParams that the matching card property animates.
 */
public final class LayoutOffsetGetter implements AeroEventHub.Event,
        app.device.ui.EarphoneViewHolder.LayoutIntGetter {

    public final int kind;

    public LayoutOffsetGetter(int kind) {
        this.kind = kind;
    }

    @Override
    public void deliver(Object listener) {
        switch (kind) {
            case 8:
                ((BudConnection.BudListener) listener).onPropertyChanged(BudConnection.BudProperty.ButtonConfig);
                break;
            case 14:
                ((AeroService.AeroListener) listener).onStateChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public int getValue(ConstraintLayout.LayoutParams layoutParams) {
        switch (kind) {
            case 23: // earphoneWidth
                return layoutParams.width;
            case 26: // boxHeight
            case 28: // frameHeight
                return layoutParams.height;
            case 27: // boxTop
            case 29: // stateImageTop
                return layoutParams.topMargin;
            default: // 24 leftEarphoneLeft, 25 stateImageLeft
                return layoutParams.leftMargin;
        }
    }
}
