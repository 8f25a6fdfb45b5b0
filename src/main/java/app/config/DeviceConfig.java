/*
 * Holds a FotaAction transport, a fixed retry count of 4, a fixed maximum length of 0xC8 (200) and
 * an adjustable timeout of 20.
 */
package app.config;

import app.fota2.FotaAction;
import app.fota2.FotaTarget;

public final class DeviceConfig {
    public FotaAction transport;

    public final int retryCount = 4;
    public int timeoutMs = 20;
    public final int maxLength = 0xC8;

    public DeviceConfig() {
        FotaTarget target = FotaTarget.Fota;
    }
}
