// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): a DEVICE_INFO message whose content is
// the earbuds' device info.
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.LinkedList;

public class LorvevelDeviceInfoMsg extends LorvevelBaseMsg {
    public LorvevelDeviceInfoMsg(LinkedList<LorvevelDevice> devices) {
        setMessageId(LorvevelMessageID.DEVICE_INFO);
        setMsgContent(devices);
    }
}
