/*
 * Fans one action out to every registered listener, delivering each on the thread that listener
 * asks for. The listeners live in a copy-on-write list, so dispatch walks a snapshot and listeners
 * may be added or removed during a dispatch. Subclasses supply getHost.
 */
package event.bus;

import gaia.GaiaClient;
import app.tasks.DispatchTask;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class EventBroadcaster<S extends ThreadedListener>
{
    public final CopyOnWriteArrayList<S> listeners;

    public EventBroadcaster()
    {
        this.listeners = new CopyOnWriteArrayList<>();
    }

    public abstract EventHost getHost();

    /**
     * Each listener gets its own DispatchTask. The final else runs the task on the caller's
     * thread, and with two enum values that happens only when getThreadMode returns null.
     */
    public final void dispatch(EventAction<S> action)
    {
        for (S listener : this.listeners)
        {
            DispatchTask dispatchTask = new DispatchTask(action, 23, listener);
            ThreadMode mode = listener.getThreadMode();

            if (mode == ThreadMode.UI_THREAD)
            {
                GaiaClient.getInstance().postToMain(dispatchTask);
            }
            else if (mode == ThreadMode.BACKGROUND)
            {
                GaiaClient.getInstance().postToBackground(dispatchTask);
            }
            else
            {
                dispatchTask.run();
            }
        }
    }
}
