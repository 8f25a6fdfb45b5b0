// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): a GESTURE_STATUS message whose content is
// the gesture settings.
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.List;

public class LorvevelGestureMsg extends LorvevelBaseMsg {
    public LorvevelGestureMsg(List<LorvevelGestureSettings> gestures) {
        setMessageId(LorvevelMessageID.GESTURE_STATUS);
        setMsgContent(gestures);
    }
}
