// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): a control that keeps global
// listeners, which hear every result and every push from the device.
package com.lorvevel.sdk.api.control;

public interface LorvevelBaseControl {
    void registerGlobalListener(LorvevelDeviceListener globalListener);

    void unregisterGlobalListener(LorvevelDeviceListener globalListener);
}
