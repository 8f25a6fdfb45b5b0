package app.callback

import bluetooth.BudConnection
import events.AeroEventHub

/**
 * AeroEventHub event of a failed write to the buds (written for the build: the first commit
 * constructs it but holds no file of it): 9 when a rejected write has used up its retries, 10 when
 * an accepted write got no acknowledgment in time. Both tell each BudListener through onReady, on
 * which the screens close.
 */
class AeroErrorEvent(val kind: Int) : AeroEventHub.Event {

    override fun deliver(listener: Any) {
        (listener as BudConnection.BudListener).onReady()
    }
}
