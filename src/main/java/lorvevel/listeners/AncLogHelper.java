/*
 * Small static helpers that build strings, write them to LorvevelLogger at debug level under a
 * caller's tag, and create single-entry or read-only maps. The StringBuilder variants append to
 * the builder they are given and then return or log its whole content, so text already in the
 * builder stays in front. logPacket, and the logAndStartBuilder-then-logHexBytes chain used by
 * AncManager, are built from these pieces.
 */
package lorvevel.listeners;

import app.model2.GestureConfig;

import bytes.ByteUtil;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;

/**
 * Shared string, logging and map helpers.
 */
public final class AncLogHelper
{

    /**
     * The byte is boxed into the raw list and plays no part in the result, which is base + offset;
     * base 3 with offset 4 returns 7.
     */
    public static int addByteAndSum(byte value, ArrayList list, int base, int offset) {
        list.add(Byte.valueOf(value));
        return base + offset;
    }


    public static String concatStrings(String first, String second) {
        return first + second;
    }

    // append int + string
    public static String appendIntAndString(StringBuilder sb, int value, String text) {
        // A builder already holding "id=" with 5 and "ms" returns "id=5ms".
        sb.append(value);
        sb.append(text);
        return sb.toString();
    }

    public static String appendTwoStrings(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static String appendStringsAndInt(StringBuilder sb, String a, String b, int i) {
        sb.append(a);
        sb.append(b);
        sb.append(i);
        return sb.toString();
    }

    public static String appendValue(GestureConfig.GestureAction config, StringBuilder sb) {
        sb.append(config.getValue());
        return sb.toString();
    }


    /**
     * Returns a new mutable HashMap with a single entry; newClassMapAlt builds the same shape.
     */
    public static HashMap newClassMap(Class type, Object binding) {
        HashMap map = new HashMap<>();
        map.put(type, binding);
        return map;
    }

    public static HashMap newClassMapAlt(Class type, Object entry) {
        HashMap map = new HashMap<>();
        map.put(type, entry);
        return map;
    }

    public static Iterator loadExceptionHandlers() {
        try {
            // Always yields one freshly built AndroidExceptionPreHandler; any Throwable thrown
            // while building it is rethrown as ServiceConfigurationError with the same message and
            // cause.
            List handlers = Arrays.asList(new CoroutineExceptionHandler[]{new AndroidExceptionPreHandler()});
            return handlers.iterator();
        } catch (Throwable e) {
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }

    public static Map unmodifiableCopy(HashMap source) {
        // Copying first means later changes to source do not show through the returned read-only
        // view.
        HashMap copy = new HashMap(source);
        return Collections.unmodifiableMap(copy);
    }


    // prefixed hex of bytes -> log (tag)
    public static void logHexBytes(String prefix, byte[] data, StringBuilder sb, LorvevelLogger logger, String tag) {
        // The hex text is appended after whatever the builder already holds, and that full line is
        // logged.
        sb.append(ByteUtil.toHexString(prefix, data));
        logger.d(tag, sb.toString());
    }

    // string + int -> log (tag)
    public static void logInt(StringBuilder sb, int value, LorvevelLogger logger, String tag) {
        sb.append(value);
        logger.d(tag, sb.toString());
    }

    // string + boolean -> log (tag)
    public static void logBoolean(StringBuilder sb, boolean value, LorvevelLogger logger, String tag) {
        sb.append(value);
        logger.d(tag, sb.toString());
    }

    // drop return
    public static void unmodifiableCopyDiscard(HashMap source) {
        HashMap copy = new HashMap<>(source);
        Map result = Collections.unmodifiableMap(copy);
    }

    // label + value -> log (tag)
    public static void logValue(String label, long value, LorvevelLogger logger, String tag) {
        // Plain concatenation renders the long in decimal; "module id = " with 277 logs "module id
        // = 277".
        logger.d(tag, label + value);
    }

    // label + text -> log (tag)
    public static void logString(String label, String value, LorvevelLogger logger, String tag) {
        logger.d(tag, label + value);
    }

    public static String concat(String label, long value) {
        return label + value;
    }

    // value appended to the builder -> log (tag)
    public static void logAppended(long value, StringBuilder sb, LorvevelLogger logger, String tag) {
        sb.append(value);
        logger.d(tag, sb.toString());
    }

    // builder + a + b + prefixed hex of bytes -> log (tag)
    public static void logPacket(StringBuilder sb, String a, String b, String prefix, byte[] data,
                                 LorvevelLogger logger, String tag) {
        // The logged line reads builder contents, a, b, then the prefixed hex of data, written
        // once.
        sb.append(a);
        sb.append(b);
        logHexBytes(prefix, data, sb, logger, tag);
    }

    // logs the message, then starts a builder with the given text
    public static StringBuilder logAndStartBuilder(LorvevelLogger logger, String tag, String message, String start) {
        // When chained into logHexBytes this gives two debug lines: the message first, then start
        // followed by the hex text.
        logger.d(tag, message);
        return new StringBuilder(start);
    }

    public static StringBuilder buildMessage(String a, long value, String b) {
        // Returns the builder rather than a string so the caller can keep appending; "len " with 4
        // and " bytes" gives "len 4 bytes".
        StringBuilder sb = new StringBuilder(a);
        sb.append(value);
        sb.append(b);
        return sb;
    }
}
