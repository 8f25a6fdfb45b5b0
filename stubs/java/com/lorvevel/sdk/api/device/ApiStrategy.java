// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): how the SDK connects to a device.
package com.lorvevel.sdk.api.device;

public class ApiStrategy {
    /** Milliseconds. */
    private int connectTimeout;
    private int maxRetryOnFail;

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getMaxRetryOnFail() {
        return maxRetryOnFail;
    }

    public void setMaxRetryOnFail(int maxRetryOnFail) {
        this.maxRetryOnFail = maxRetryOnFail;
    }
}
