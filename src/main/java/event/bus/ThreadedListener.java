/*
 * Listener contract: picks its delivery thread, UI by default, and names its host.
 */
package event.bus;

public interface ThreadedListener
{
    default ThreadMode getThreadMode()
    {
        return ThreadMode.UI_THREAD;
    }

    EventHost getHost();
}
