package app.fota;

import device.DeviceRole2;

/**
 * Posted by cancel() to reconnect and finish a cancel on the main looper.
 */
public final class PostCancelTask
implements Runnable {
    public final Device manager;

    public PostCancelTask(FotaManagerEx mgr) {
        this.manager = mgr;
    }

    @Override
    public void run() {
        try {
            this.manager.actingRole = DeviceRole2.AGENT;
            // Skipped when a cancel hit during role handover.
            if (!this.manager.cancelled) {
                this.manager.host().setDeviceName("LorvevelFOTA");
                this.manager.finishCancel();
            }
        }
        catch (Exception e) {
            this.manager.logger.e(e);
        }
    }
}
