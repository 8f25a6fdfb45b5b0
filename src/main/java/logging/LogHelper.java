package logging;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import bytes.ByteUtil;

/**
 * Message and log helpers of the device controls that lorvevel.listeners.AncLogHelper does not
 * hold (written from their callers).
 */
public final class LogHelper {

    private LogHelper() {
    }

    /**
     * Sets the message id and the status value (an Integer) as the content.
     */
    public static void setMessageAndByte(LorvevelBaseMsg msg, LorvevelMessageID id, int value) {
        msg.setMessageId(id);
        msg.setMsgContent(value);
    }

    public static StringBuilder formatString(String text, String suffix) {
        return new StringBuilder(text).append(suffix);
    }

    /**
     * Logs the builder's text followed by the bytes in hex.
     */
    public static void appendHexAndLog(byte[] data, StringBuilder sb, LorvevelLogger logger, String tag) {
        sb.append(ByteUtil.toHexString("", data));
        logger.d(tag, sb.toString());
    }

    public static String formatTwoBytes(String first, byte a, String second, byte b) {
        return first + a + second + b;
    }
}
