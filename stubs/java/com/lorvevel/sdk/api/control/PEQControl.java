// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the parametric-EQ control.
package com.lorvevel.sdk.api.control;

import com.lorvevel.sdk.api.message.LorvevelEQPayload;

public interface PEQControl {
    void getAllEQSettings(LorvevelDeviceListener listener);

    void getRunningEQSetting(LorvevelDeviceListener listener);

    void setEQSetting(int index, LorvevelEQPayload eqPayload, boolean saveOrNot, LorvevelDeviceListener listener);

    void resetEQSetting(int index, LorvevelDeviceListener listener);

    void replaceEQSetting(int fromIndex, int toIndex, LorvevelDeviceListener listener);

    /** The PEQ manager behind the control; each implementation returns its own manager type. */
    Object getLorvevelPeqMgr();
}
