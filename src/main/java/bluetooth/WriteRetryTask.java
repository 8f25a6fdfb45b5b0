/*
 * Drives the write queue after each acknowledgement. Phase 0 cancels the pending write timeout and
 * schedules phase 1 for 100 ms later. Phase 1 clears writeInFlight and sends the next queued
 * packet.
 */
package bluetooth;

import android.os.Handler;

public final class WriteRetryTask implements Runnable {

    public final int phase;

    public final BudConnection.BudGattCallback owner;


    public WriteRetryTask(BudConnection.BudGattCallback owner, int phase) {
        this.phase = phase;
        this.owner = owner;
    }


    @Override
    public final void run() {

        switch (phase) {

            case 0: { // WriteRetryTask.writeAcknowledged

                BudConnection.BudGattCallback owner = this.owner;
                BudConnection connection = owner.connection;

                Handler handler = connection.handler;
                Runnable pendingWrite = connection.pendingWrite;

                if (pendingWrite != null) {

                    handler.removeCallbacks(pendingWrite);
                    connection.pendingWrite = null;

                }

                // writeInFlight stays true during this 100 ms gap, so enqueueWrite calls made in
                // between only queue their packets.
                handler.postDelayed(new WriteRetryTask(owner, 1), 100L);
                return;

            }
            default: { // WriteRetryTask.sendNext

                BudConnection.BudGattCallback owner = this.owner;
                BudConnection connection = owner.connection;

                connection.writeInFlight = false;
                connection.processWriteQueue();
                return;

            }

        } // End of switch(phase)

    }

}
