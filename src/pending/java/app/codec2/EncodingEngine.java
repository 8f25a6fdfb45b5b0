/*
 * Turns an object into bytes by finding an encoder for its exact class in objectEncoders and
 * running it against a fresh writer over an in-memory stream. The mode chosen at construction
 * picks the writer type. Both writers receive the same encoder maps and fallback encoder, so
 * nested values resolve through the same registry.
 */
package app.codec2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class EncodingEngine {
    public final int mode;
    public final i8.d_2 fallbackEncoder;
    public final Map objectEncoders;
    public final Map valueEncoders;

    /**
     * The maps are stored by reference, so later changes to them affect later encode calls.
     */
    public EncodingEngine(HashMap objectEncoders, HashMap valueEncoders, i8.d_2 fallbackEncoder, int mode) {
        this.mode = mode;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    // Mode 0 writes through ObjectWriter, every other mode through t6.g_2
    public final byte[] encode(Object obj) {
        switch (this.mode) {
            case 0: {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                try {
                    ObjectWriter objectWriter = new ObjectWriter(stream, this.objectEncoders, this.valueEncoders, this.fallbackEncoder);
                    // The lookup uses getClass exactly, so a subclass of a registered type finds
                    // no encoder and triggers the i8.b_2 below.
                    i8.a_2 encoder = (i8.d_2) this.objectEncoders.get(obj.getClass());
                    if (encoder == null) {
                        Class<?> cls = obj.getClass();
                        throw new i8.b_2("No encoder for ".concat(String.valueOf(cls)));
                    }
                    encoder.a(obj, objectWriter);
                } catch (IOException e) {
                }
                // This return is also reached after a swallowed IOException, so the result can
                // hold only the bytes written before the failure.
                return stream.toByteArray();
            }
            default: {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                try {
                    t6.g_2 valueWriter = new t6.g_2(stream, this.objectEncoders, this.valueEncoders, this.fallbackEncoder);
                    i8.a_2 encoder = (i8.d_2) this.objectEncoders.get(obj.getClass());
                    if (encoder == null) {
                        Class<?> cls = obj.getClass();
                        throw new i8.b_2("No encoder for ".concat(String.valueOf(cls)));
                    }
                    encoder.a(obj, valueWriter);
                } catch (IOException e) {
                }
                return stream.toByteArray();
            }
        }
    }
}
