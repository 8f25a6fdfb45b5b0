package events;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Weak list of the listeners of an Aero device (BudConnection) or of the Aero service (written for
 * the build: the first commit calls it but holds no file of it). An event is handed to every
 * listener that is still alive, in the order they were added; each event picks the callback it
 * calls on the listener.
 */
public final class AeroEventHub {

    /** One notification, delivered to each listener in turn. */
    public interface Event {
        void deliver(Object listener);
    }

    public final List<WeakReference<?>> references = new ArrayList<>();

    /**
     * Delivers event to the live listeners. A listener may remove itself (or others) while it is
     * being called; the delivery goes on over the list as it was when dispatch began.
     */
    public void dispatch(Event event) {
        references.removeIf(reference -> reference.get() == null);
        for (WeakReference<?> reference : new ArrayList<>(references)) {
            Object listener = reference.get();
            if (listener != null) {
                event.deliver(listener);
            }
        }
    }

    /** Drops listener, and any listener that has been collected. */
    public void remove(Object listener) {
        references.removeIf(reference -> reference.get() == null || reference.get() == listener);
    }
}
