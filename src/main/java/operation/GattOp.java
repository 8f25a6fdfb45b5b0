package operation;

import android.bluetooth.BluetoothGatt;

/**
 * The request a GATT task carries: the GATT handle it acts on and how many times it may be tried.
 */
public abstract class GattOp {

    public final int maxAttempts;
    public BluetoothGatt gatt;

    protected GattOp(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    protected GattOp() {
        this(3);
    }
}
