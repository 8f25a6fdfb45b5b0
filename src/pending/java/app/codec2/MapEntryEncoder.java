/*
 * Encodes one Map.Entry by handing the context the key under MapEntryFields.keyField and then the
 * value under MapEntryFields.valueField, in that order; the shared INSTANCE carries no state.
 */
package app.codec2;

import i8.d_2;
import i8.e_2;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

public final class MapEntryEncoder implements d_2 {
    public static final MapEntryEncoder INSTANCE = new MapEntryEncoder();

    @Override
    public final void a(Object value, Object encoderContext) throws IOException {
        // A value that is not a Map.Entry fails here with ClassCastException.
        Map.Entry entry = (Map.Entry) value;
        e_2 objectEncoderContext = (e_2) encoderContext;
        // Reading the field initializes MapEntryFields before the entry is touched.
        Charset charset = MapEntryFields.charset;
        Object key = entry.getKey();
        objectEncoderContext.a(MapEntryFields.keyField, key);
        objectEncoderContext.a(MapEntryFields.valueField, entry.getValue());
    }
}
