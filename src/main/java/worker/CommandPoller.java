package worker;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import fota.FotaHost;

public final class CommandPoller implements Runnable {
    public final FotaStep owner;

    public CommandPoller(FotaStep fotaStep) {
        this.owner = fotaStep;
    }

    @Override
    public final void run() {
        FotaStep step = this.owner;
        try {
            FotaHost fotaHost = step.host;
            // If the lock is busy, the running FOTA is aborted first, and then the poller waits up
            // to five seconds for the lock.
            if (!fotaHost.getLock().tryLock()) {
                ReentrantLock lock = fotaHost.getLock();
                fotaHost.abortFota();
                if (!lock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                    return;
                }
            }
            // Once retries reach maxRetries, the queue is no longer polled.
            if (step.retries < FotaStep.maxRetries) {
                step.pollCmdQueue();
            }
        } catch (Exception e) {
            // Any exception, including an interrupt while waiting for the lock, is logged.
            step.logger.e(e);
        } finally {
            // The lock is released on every path on which this thread holds it.
            if (step.host.getLock().isHeldByCurrentThread()) {
                step.host.getLock().unlock();
            }
        }
    }
}
