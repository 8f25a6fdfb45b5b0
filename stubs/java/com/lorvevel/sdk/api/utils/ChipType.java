// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the chip family of the connected device.
package com.lorvevel.sdk.api.utils;

public enum ChipType {
    UNKNOWN,
    AB155x,
    AB1562,
    AB1562E,
    AB1568,
    AB1568_V3,
    AB1565_DUAL,
    AB1568_DUAL,
    AB1565_DUAL_V3,
    AB1568_DUAL_V3,
    AB157x,
    AB157x_DUAL,
    AB158x,
    AB158x_DUAL,
    AB159x;

    /** The chip name as the SDK hands it to its common manager and logs, e.g. "AB1568_DUAL". */
    public String getName() {
        return name();
    }
}
