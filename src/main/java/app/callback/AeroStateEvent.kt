package app.callback

import androidx.constraintlayout.widget.ConstraintLayout
import bluetooth.BudConnection
import com.dorrotia.controlapp.aero.AeroService
import events.AeroEventHub

/**
 * Shared event and layout getter whose behaviour is selected by kind (written for the build: the
 * first commit constructs it but holds no file of it). As an AeroEventHub event: 6 tells a
 * BudListener that the connection state changed (onReady: the card redraws and syncs the settings
 * of a connected device, the device screens close), 7 that the buds' present flags changed, 15 tells
 * an AeroListener that the service is bound, 16 that Bluetooth is on. As a layout getter of the
 * device-list cards, 20 to 29 read the field of the view's ConstraintLayout.LayoutParams that the
 * matching card property animates.
 */
class AeroStateEvent(val kind: Int) : AeroEventHub.Event,
    app.device.ui.EarphoneViewHolder.LayoutIntGetter,
    app.earphone.ui.EarphoneViewHolder.LayoutValueGetter {

    override fun deliver(listener: Any) {
        when (kind) {
            6 -> (listener as BudConnection.BudListener).onReady()
            7 -> (listener as BudConnection.BudListener).onConnected2()
            15 -> (listener as AeroService.AeroListener).onDisconnected()
            16 -> (listener as AeroService.AeroListener).onConnected()
        }
    }

    override fun getValue(layoutParams: ConstraintLayout.LayoutParams): Int = when (kind) {
        20 -> layoutParams.height // earphoneHeight
        21, 26, 29 -> layoutParams.width // stateImageSize, boxWidth, stateImageSize
        27 -> layoutParams.topMargin // earphoneTop
        else -> layoutParams.leftMargin // 22 nameLeft, 23 rightEarphoneLeft, 24 boxLeft, 25 stateTextLeft, 28 stateImageLeft
    }
}
