package camera;

import java.util.concurrent.Executor;

/**
 * Runs the listeners of a frame processor on the executor it wraps until it is shut down (written
 * for the build: vision.VisionProcessorBase creates it as camera.ListenerExecutor, the scoped
 * executor of the ML Kit quick-start sample, but the first commit holds no file of it). A command
 * that runs after the shutdown is dropped.
 */
public final class ListenerExecutor implements Executor {
    private final Executor executor;
    private volatile boolean shutdown;

    public ListenerExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable command) {
        if (shutdown) {
            return;
        }
        executor.execute(() -> {
            if (!shutdown) {
                command.run();
            }
        });
    }

    public void shutdown() {
        shutdown = true;
    }
}
