// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): a ANC_STATUS message whose content is
// the ANC settings read or written (one entry per setting).
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.LinkedList;

public class LorvevelAncStatusMsg extends LorvevelBaseMsg {
    public LorvevelAncStatusMsg(LinkedList<LorvevelAncSettings> ancSettingsList) {
        setMessageId(LorvevelMessageID.ANC_STATUS);
        setMsgContent(ancSettingsList);
    }
}
