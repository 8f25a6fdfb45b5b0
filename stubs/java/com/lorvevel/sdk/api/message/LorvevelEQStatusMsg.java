// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): a PEQ_INFO message whose content is
// EQ settings (callers set RUNNING_PEQ_STATUS where it is the running one).
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.LinkedList;

public class LorvevelEQStatusMsg extends LorvevelBaseMsg {
    public LorvevelEQStatusMsg(LinkedList<LorvevelEQSettings> eqSettingsList) {
        setMessageId(LorvevelMessageID.PEQ_INFO);
        setMsgContent(eqSettingsList);
    }
}
