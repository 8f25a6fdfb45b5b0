package app.callback;

import androidx.constraintlayout.widget.ConstraintLayout;

import bluetooth.BudConnection;
import com.dorrotia.controlapp.aero.AeroService;
import events.AeroEventHub;

/**
 * Shared event and layout getter whose behaviour is selected by kind (written for the build: the
 * first commit constructs it but holds no file of it). As an AeroEventHub event: 6 tells a
 * BudListener that the connection state changed (onReady: the card redraws and syncs the settings
 * of a connected device, the device screens close), 7 that the buds' present flags changed, 15 tells
 * an AeroListener that the service is bound, 16 that Bluetooth is on. As a layout getter of the
 * device-list cards, 20 to 29 read the field of the view's ConstraintLayout.LayoutParams that the
 * matching card property animates.
 */
public final class AeroStateEvent implements AeroEventHub.Event,
        app.device.ui.EarphoneViewHolder.LayoutIntGetter,
        app.earphone.ui.EarphoneViewHolder.LayoutValueGetter {

    public final int kind;

    public AeroStateEvent(int kind) {
        this.kind = kind;
    }

    @Override
    public void deliver(Object listener) {
        switch (kind) {
            case 6:
                ((BudConnection.BudListener) listener).onReady();
                break;
            case 7:
                ((BudConnection.BudListener) listener).onConnected2();
                break;
            case 15:
                ((AeroService.AeroListener) listener).onDisconnected();
                break;
            case 16:
                ((AeroService.AeroListener) listener).onConnected();
                break;
            default:
                break;
        }
    }

    @Override
    public int getValue(ConstraintLayout.LayoutParams layoutParams) {
        switch (kind) {
            case 20: // earphoneHeight
                return layoutParams.height;
            case 21: // stateImageSize
            case 26: // boxWidth
            case 29: // stateImageSize
                return layoutParams.width;
            case 27: // earphoneTop
                return layoutParams.topMargin;
            default: // 22 nameLeft, 23 rightEarphoneLeft, 24 boxLeft, 25 stateTextLeft, 28 stateImageLeft
                return layoutParams.leftMargin;
        }
    }
}
