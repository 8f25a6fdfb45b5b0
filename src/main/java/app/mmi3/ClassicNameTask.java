/*
 * Runnable that, when run, tells the manager's listener controller that stage
 * MmiStageSetClassicDeviceName has stopped.
 */
package app.mmi3;

public final class ClassicNameTask implements Runnable {
    public final MmiManager manager;

    public ClassicNameTask(MmiManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.mmiController.notifyStopped("MmiStageSetClassicDeviceName");
    }
}
