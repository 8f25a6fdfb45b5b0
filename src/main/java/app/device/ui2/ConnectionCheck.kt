package app.device.ui2

/**
 * Action 0 waits 50 ms and then runs action 1. Action 1 re-posts itself every 50 ms until ready.
 */
class ConnectionCheck(
    private val owner: DeviceCardHolder,
    private val action: Int,
) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                owner.handler.postDelayed(ConnectionCheck(owner, 1), 50L)
            }

            else -> {
                val device = owner.device!!
                val shouldWaitForTws = device.device.twsStatus == true

                // With TWS active, poll until the firmware version is known
                val needTwsWait: Boolean
                if (shouldWaitForTws) {
                    val version = owner.device!!.device.getFirmwareVersion()
                    needTwsWait = version == null
                } else {
                    needTwsWait = false
                }
                // Polling repeats every 50 ms for as long as the version stays null.
                if (needTwsWait) {
                    owner.handler.postDelayed(ConnectionCheck(owner, 1), 50L)
                    return
                }

                owner.reconnected = false
                owner.openedAfterConnect = true
                owner.hideMochi()
                // The flags are set before the click so its handler sees reconnected as false.
                owner.rightImageView.callOnClick()
            }
        }
    }
}
