/*
 * Bundles the executor, event store, upload listener and task handler that a kind-0 DispatchTask
 * wraps in a TailorConfig and passes to the handler's run.
 */
package upload;

import java.util.concurrent.Executor;

import store.EventStore;

import sync.TaskHandler;

public final class DispatchContext {
    public final Executor executor;
    public final EventStore store;
    public final UploadListener listener;
    public final TaskHandler callbacks;

    public DispatchContext(Executor executor, EventStore store, UploadListener listener, TaskHandler callbacks) {
        this.executor = executor;
        this.store = store;
        this.listener = listener;
        this.callbacks = callbacks;
    }
}
