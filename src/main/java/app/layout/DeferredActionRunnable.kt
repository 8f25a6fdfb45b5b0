/*
 * Polls every 50 ms while TWS status is true and the firmware version is still unknown. It then
 * marks the card shown and hides the animation. Finally it clicks the frame image. Action 0 only
 * starts this polling.
 */
package app.layout

class DeferredActionRunnable(val holder: DeviceCardHolder, val actionId: Int) : Runnable {
    override fun run() {
        when (actionId) {
            0 -> { // start polling after a short delay
                holder.mainHandler.postDelayed(DeferredActionRunnable(holder, 1), 50)
            }
            else -> { // wait for firmware version while TWS is active
                val device = holder.device!!
                // A null twsStatus counts as false, so such devices skip the wait.
                if (device.device.twsStatus == true && holder.device!!.device.firmwareVersion == null) {
                    holder.mainHandler.postDelayed(DeferredActionRunnable(holder, 1), 50)
                    return
                }
                // The flags are set before callOnClick so the frame's click handler sees them.
                holder.connectSent = false
                holder.wasShown = true
                holder.hideMochi()
                holder.frameImageView.callOnClick()
            }
        }
    }
}
