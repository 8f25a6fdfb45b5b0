package config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the GAIA client library's task scheduler (GaiaClient.getTailorConfig()): runs a task
 * after a delay on its own background thread; a task can be cancelled until it has run.
 */
public final class TailorConfig {
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "GaiaScheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Runnable, Future<?>> scheduled = new ConcurrentHashMap<>();

    public TailorConfig() {
        executor.setRemoveOnCancelPolicy(true);
    }

    public void schedule(Runnable task, long delayMs) {
        scheduled.put(task, executor.schedule(() -> {
            scheduled.remove(task);
            task.run();
        }, delayMs, TimeUnit.MILLISECONDS));
    }

    public void cancel(Runnable task) {
        Future<?> future = scheduled.remove(task);
        if (future != null)
            future.cancel(false);
    }
}
