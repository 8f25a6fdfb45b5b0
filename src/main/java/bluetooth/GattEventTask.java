/*
 * Runs GATT results on the connection's handler, and the constructor used picks the branch. Phase
 * 0 handles an MTU result: a failure on the current gatt closes it and resets the connection. An
 * MTU of at least 100 marks services ready and, if connected, sets state 2. Phase 1 handles
 * connection changes: it ignores stale gatts, resets on error, starts service discovery on
 * connect, and otherwise closes the gatt and records the state.
 */
package bluetooth;

import android.bluetooth.BluetoothGatt;

public final class GattEventTask implements Runnable {

    public final BluetoothGatt gatt;

    public final int newState;

    public final int status;

    public final BudConnection.BudGattCallback owner;

    public final int phase;


    /**
     * Same parameter types as the other constructor in swapped order; newState holds the MTU here.
     */
    public GattEventTask(BudConnection.BudGattCallback owner, int status, BluetoothGatt gatt, int newState) {
        phase           = 0; // GattEventTask.mtuChanged
        this.owner      = owner;
        this.status     = status;
        this.gatt       = gatt;
        this.newState   = newState;

    }

    public GattEventTask(BudConnection.BudGattCallback owner, BluetoothGatt gatt, int status, int newState) {
        phase           = 1; // GattEventTask.connectionStateChanged
        this.owner      = owner;
        this.gatt       = gatt;
        this.status     = status;
        this.newState   = newState;

    }


    @Override
    public final void run() {

        switch (phase) {

            case 0: { // GattEventTask.mtuChanged

                BudConnection.BudGattCallback owner = this.owner;
                BudConnection connection = owner.connection;
                int status = this.status;

                if (status != 0) {

                    // A failure reported for a stale gatt is ignored.
                    if (connection.gatt != gatt) {
                        return;
                    }

                    gatt.close();
                    connection.reset();
                    return;

                }

                int newState = this.newState;

                if (newState >= 100) {

                    connection.servicesReady = true;

                    if (connection.connected) {
                        connection.setConnectionState(2); // state_connected
                    }

                }

                return;

            }
            default: { // GattEventTask.connectionStateChanged

                BudConnection.BudGattCallback owner = this.owner;
                BudConnection connection = owner.connection;
                BluetoothGatt gatt = this.gatt;

                if (connection.gatt != gatt) {
                    return;
                }

                int status = this.status;

                if (status != 0) {

                    // The gatt is closed before reset, which clears the connection's reference to
                    // it.
                    if (connection.gatt != null) {
                        gatt.close();
                    }

                    connection.reset();
                    return;

                }

                int newState = this.newState;

                if (newState == 2) { // state_connected

                    connection.gatt.discoverServices();
                    return;

                }

                // Any other state closes the gatt and passes the state on; listeners hear of it
                // only if it changed.
                gatt.close();
                connection.setConnectionState(newState);
                return;

            }

        } // End of switch(phase)

    }

}
