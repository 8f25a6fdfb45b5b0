/*
 * Handler-posted timer with two roles chosen by phase. Phase 0 is the write timeout: it clears
 * pendingWrite and reports AeroErrorEvent(10). Any other phase refreshes info and schedules a
 * fresh phase-1 task five minutes later, repeating until leaving state 2 cancels idleTimer.
 */
package bluetooth;

import android.os.Handler;

import app.callback.AeroErrorEvent;

public final class DeviceTimerTask implements Runnable {

    public final BudConnection device;

    public final int phase;


    public DeviceTimerTask(BudConnection device, int phase) {
        this.phase  = phase;
        this.device  = device;
    }


    @Override
    public final void run() {

        switch (phase) {

            case 0: { // DeviceTimerTask.writeTimeout

                // writeInFlight stays set; only the write acknowledgement clears it.
                BudConnection device = this.device;
                device.pendingWrite = null;
                device.listeners.dispatch(new AeroErrorEvent(10));
                return;

            }
            default: { // DeviceTimerTask.periodicRefresh

                BudConnection device = this.device;
                device.requestInfo();

                Handler handler = device.handler;
                DeviceTimerTask idleTimer = device.idleTimer;

                if (idleTimer != null) {

                    handler.removeCallbacks(idleTimer);
                    device.idleTimer = null;

                }

                device.idleTimer = new DeviceTimerTask(device, 1);
                handler.postDelayed(device.idleTimer, 300000L);
                return;

            }

        } // End of switch(phase)

    }

}
