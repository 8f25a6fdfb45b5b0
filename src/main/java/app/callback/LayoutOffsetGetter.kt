package app.callback

import androidx.constraintlayout.widget.ConstraintLayout
import bluetooth.BudConnection
import com.dorrotia.controlapp.aero.AeroService
import events.AeroEventHub

/**
 * Shared event and layout getter whose behaviour is selected by kind (written for the build: the
 * first commit constructs it but holds no file of it). As an AeroEventHub event: 8 tells a
 * BudListener that the connection's values were dropped (resetState) and are to be read again,
 * 14 tells an AeroListener that Bluetooth went off. As a layout getter of the device-list cards,
 * 23 to 29 read the field of the view's ConstraintLayout.LayoutParams that the matching card
 * property animates.
 */
class LayoutOffsetGetter(val kind: Int) : AeroEventHub.Event,
    app.device.ui.EarphoneViewHolder.LayoutIntGetter {

    override fun deliver(listener: Any) {
        when (kind) {
            8 -> (listener as BudConnection.BudListener).onDisconnected2()
            14 -> (listener as AeroService.AeroListener).onStateChanged()
        }
    }

    override fun getValue(layoutParams: ConstraintLayout.LayoutParams): Int = when (kind) {
        23 -> layoutParams.width // earphoneWidth
        26, 28 -> layoutParams.height // boxHeight, frameHeight
        27, 29 -> layoutParams.topMargin // boxTop, stateImageTop
        else -> layoutParams.leftMargin // 24 leftEarphoneLeft, 25 stateImageLeft
    }
}
