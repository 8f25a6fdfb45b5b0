// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): a result or push from the device: what it
// is (the message id) and what it carries (the content, whose type depends on the id).
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

public class LorvevelBaseMsg {
    private LorvevelMessageID msgId;
    private Object msgContent;
    /** True for a notification the device sent by itself, false for the reply to a request. */
    private boolean push;

    public LorvevelMessageID getMsgID() {
        return msgId;
    }

    public void setMessageId(LorvevelMessageID msgId) {
        this.msgId = msgId;
    }

    public Object getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(Object msgContent) {
        this.msgContent = msgContent;
    }

    public boolean isPush() {
        return push;
    }

    public void setPush(boolean push) {
        this.push = push;
    }
}
