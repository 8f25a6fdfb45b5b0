package gaia;

import android.os.Handler;
import android.os.Looper;

import event.bus.EventAction;
import event.bus.EventBroadcaster;
import event.bus.EventHost;
import event.bus.ThreadMode;
import event.bus.ThreadedListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the GAIA client library's publication manager (GaiaClient.getPublicationManager()):
 * keeps the subscribers under the key each gives (ThreadedListener.getHost) and hands them what the
 * requests publish, on the main thread or at once, as each subscriber's thread mode asks. A
 * registered event broadcaster gets the subscribers of its key (EventBroadcaster.getHost) as its
 * listeners, now and as they come and go, until it is unregistered.
 */
public final class PublicationManager {
    private final Map<EventHost, CopyOnWriteArrayList<ThreadedListener>> subscribers = new ConcurrentHashMap<>();
    private final Map<EventHost, CopyOnWriteArrayList<EventBroadcaster<?>>> broadcasters = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService background = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GaiaPublications");
        thread.setDaemon(true);
        return thread;
    });

    public void subscribe(ThreadedListener subscriber) {
        CopyOnWriteArrayList<ThreadedListener> list =
                subscribers.computeIfAbsent(subscriber.getHost(), host -> new CopyOnWriteArrayList<>());
        list.addIfAbsent(subscriber);
        for (EventBroadcaster<?> broadcaster : broadcastersOf(subscriber.getHost()))
            listenersOf(broadcaster).addIfAbsent(subscriber);
    }

    public void unsubscribe(ThreadedListener subscriber) {
        CopyOnWriteArrayList<ThreadedListener> list = subscribers.get(subscriber.getHost());
        if (list != null)
            list.remove(subscriber);
        for (EventBroadcaster<?> broadcaster : broadcastersOf(subscriber.getHost()))
            listenersOf(broadcaster).remove(subscriber);
    }

    public void register(EventBroadcaster<?> broadcaster) {
        broadcastersOf(broadcaster.getHost()).addIfAbsent(broadcaster);
        CopyOnWriteArrayList<ThreadedListener> list = subscribers.get(broadcaster.getHost());
        if (list != null)
            listenersOf(broadcaster).addAllAbsent(list);
    }

    public void unregister(EventBroadcaster<?> broadcaster) {
        broadcastersOf(broadcaster.getHost()).remove(broadcaster);
        broadcaster.listeners.clear();
    }

    private CopyOnWriteArrayList<EventBroadcaster<?>> broadcastersOf(EventHost host) {
        return broadcasters.computeIfAbsent(host, key -> new CopyOnWriteArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private static CopyOnWriteArrayList<ThreadedListener> listenersOf(EventBroadcaster<?> broadcaster) {
        return (CopyOnWriteArrayList<ThreadedListener>) broadcaster.listeners;
    }

    /** Hands the action to each subscriber of the key that is of the given type. */
    public <T extends ThreadedListener> void publish(EventHost host, Class<T> type, EventAction<T> action) {
        CopyOnWriteArrayList<ThreadedListener> list = subscribers.get(host);
        if (list == null)
            return;
        for (ThreadedListener subscriber : list) {
            if (!type.isInstance(subscriber))
                continue;
            T listener = type.cast(subscriber);
            if (subscriber.getThreadMode() == ThreadMode.BACKGROUND)
                action.accept(listener);
            else
                mainHandler.post(() -> action.accept(listener));
        }
    }

    /** Drops every subscriber and broadcaster (the client's teardown). */
    public void release() {
        subscribers.clear();
        for (CopyOnWriteArrayList<EventBroadcaster<?>> list : broadcasters.values())
            for (EventBroadcaster<?> broadcaster : list)
                broadcaster.listeners.clear();
        broadcasters.clear();
    }

    /** Runs a task on a background thread. */
    public void postToBackground(Runnable runnable) {
        background.execute(runnable);
    }

    /** Runs a request's own callback on the main thread. */
    public void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
