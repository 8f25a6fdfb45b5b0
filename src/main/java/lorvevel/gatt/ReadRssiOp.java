/*
 * Adds nothing to GattOp; only its type identifies the operation.
 */
package lorvevel.gatt;

import operation.GattOp;

public final class ReadRssiOp extends GattOp {
}
