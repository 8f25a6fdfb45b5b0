/*
 * Runnable for status notifies that logs the module id and the status code from byte 9 and passes
 * both to the listener controller. Only packets of 10 or more bytes reach it.
 */
package app.mmi3;

import com.lorvevel.liblogger.LorvevelLogger;

public final class NotifyStatusTask implements Runnable {
    public final int moduleId;
    public final byte[] statusData;
    public final MmiManager manager;

    public NotifyStatusTask(int moduleId, MmiManager manager, byte[] statusData) {
        this.manager = manager;
        this.moduleId = moduleId;
        this.statusData = statusData;
    }

    @Override
    public final void run() {
        LorvevelLogger logger = manager.logger;
        logger.d("LorvevelMmiMgr", "notifyUpdateDeviceStatus: module id = " + moduleId + ", status code = " + statusData[9]);
        manager.mmiController.notifyIntValues(moduleId, statusData[9]);
    }
}
