/*
 * Abstract device-control base that also implements BoxTopWriter, exposing a constant VERSION of
 * 0.
 */
package app.codec2;

public abstract class BarcodeBaseCreator extends BaseDeviceControl implements BoxTopWriter {
    public static final int VERSION;

    static {
        VERSION = 0;
    }
}
