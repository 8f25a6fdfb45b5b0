// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the role a device plays in its link.
package com.lorvevel.sdk.api.utils;

public enum DeviceRole {
    /** A single device with no partner. */
    MASTER,
    /** The earbud the phone is connected to, with a partner. */
    TWS_MASTER,
    /** The partner earbud, reached through the master. */
    TWS_SLAVE
}
