/*
 * Holds a Handler bound to the Looper of the thread that constructs it, an AeroEventHub and a
 * pending flag, plus a BooleanCallback interface; the class defines no behavior of its own.
 */
package ui.dialogs;

import android.os.Handler;

import events.AeroEventHub;

public final class DebouncedTrigger {

    public interface BooleanCallback {
        void onResult(boolean triggered);
    }

    public final Handler handler;
    public final AeroEventHub debouncer;
    public boolean pending;

    public DebouncedTrigger() {
        this.handler = new Handler();
        this.debouncer = new AeroEventHub();
    }

}
