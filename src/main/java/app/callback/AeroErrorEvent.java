package app.callback;

import bluetooth.BudConnection;
import events.AeroEventHub;

/**
 * AeroEventHub event of a failed write to the buds (written for the build: the first commit
 * constructs it but holds no file of it): 9 when a rejected write has used up its retries, 10 when
 * an accepted write got no acknowledgment in time. Both tell each BudListener through onReady, on
 * which the screens close.
 */
public final class AeroErrorEvent implements AeroEventHub.Event {

    public final int kind;

    public AeroErrorEvent(int kind) {
        this.kind = kind;
    }

    @Override
    public void deliver(Object listener) {
        ((BudConnection.BudListener) listener).onReady();
    }
}
