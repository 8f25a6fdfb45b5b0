// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): a FIND_ME_STATUS message whose content is
// the find-my-buds state.
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

public class LorvevelMyBudsMsg extends LorvevelBaseMsg {
    public LorvevelMyBudsMsg(LorvevelMyBudsInfo myBudsInfo) {
        setMessageId(LorvevelMessageID.FIND_ME_STATUS);
        setMsgContent(myBudsInfo);
    }
}
