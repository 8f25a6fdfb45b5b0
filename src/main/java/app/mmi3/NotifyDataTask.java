/*
 * Runnable for data notifies that logs the module id and payload in hex, then passes both to the
 * manager's listener controller.
 */
package app.mmi3;

import com.lorvevel.liblogger.LorvevelLogger;

import lorvevel.listeners.AncLogHelper;

import java.util.Arrays;

public final class NotifyDataTask implements Runnable {
    public final int moduleId;
    public final byte[] dataBytes;
    public final MmiManager manager;

    public NotifyDataTask(int moduleId, MmiManager manager, byte[] dataBytes) {
        this.moduleId = moduleId;
        this.dataBytes = dataBytes;
        this.manager = manager;
    }
    @Override
    public final void run() {
        // The payload starts after an 8-byte header; a minimum 9-byte notify yields a one-byte
        // payload.
        byte[] payload = Arrays.copyOfRange(dataBytes, 8, dataBytes.length);
        LorvevelLogger logger = manager.logger;
        logger.d("LorvevelMmiMgr", "notifyUpdateDeviceData: module id = " + moduleId);
        logger = manager.logger;
        AncLogHelper.logHexBytes("", payload, new StringBuilder("notifyUpdateDeviceData: data = "), logger, "LorvevelMmiMgr");
        manager.mmiController.notifyData(moduleId, payload);
    }
}
