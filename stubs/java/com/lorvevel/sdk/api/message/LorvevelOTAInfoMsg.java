// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): a FOTA_STATUS message whose content is
// the running firmware update's state.
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

public class LorvevelOTAInfoMsg extends LorvevelBaseMsg {
    public LorvevelOTAInfoMsg(LorvevelOTAInfo otaInfo) {
        setMessageId(LorvevelMessageID.FOTA_STATUS);
        setMsgContent(otaInfo);
    }
}
