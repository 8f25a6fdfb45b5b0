package tasks;

/**
 * Holder of the task type that DelayedAction's kind 12 runs (written for the build: the first
 * commit casts to tasks.Scheduled.Task but holds no file of it).
 */
public final class Scheduled {

    private Scheduled() {
    }

    public interface Task {
        void execute();
    }
}
