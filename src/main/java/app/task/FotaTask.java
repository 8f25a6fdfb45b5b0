package app.task;

/**
 * One task of an update queue (written from its callers): the manager polls the next task and
 * starts it, and stops the running one on a cancel. A completed task may name the later tasks the
 * manager drops, by the stage type of what it found.
 */
public abstract class FotaTask {

    /**
     * Which later tasks a completed task drops from the queue.
     */
    public enum StageType {
        None,
        All_stages,
        Compare_stages,
        CompareErase_stages,
        Erase_stages,
    }

    public abstract void start();

    public abstract void stop();
}
