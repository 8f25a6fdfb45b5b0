/*
 * Immutable settings record read from the five slots of a ValueHolder.
 */
package app.codec2;

import holder.ValueHolder;

public final class BarcodeSettings {

    public final Long timestamp;

    public final BarcodeMode mode;

    public final Boolean enabled;

    public final Boolean verbose;

    public final Boolean cached;

    /**
     * The slots map in order to timestamp, mode, enabled, verbose and cached. A slot of the wrong
     * type throws ClassCastException, while null passes through unchanged.
     */
    public BarcodeSettings(ValueHolder builder) {
        this.timestamp = (Long) builder.first;
        this.mode = (BarcodeMode) builder.second;
        this.enabled = (Boolean) builder.third;
        this.verbose = (Boolean) builder.fourth;
        this.cached = (Boolean) builder.fifth;
    }
}
