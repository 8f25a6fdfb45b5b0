/*
 * Singleton encoder that writes a FormatInfo's single EncodedValue to the encoder context under a
 * descriptor named "format".
 */
package app.codec2;

import java.io.IOException;
import java.util.HashMap;

public final class FormatInfoEncoder implements i8.d_2 {
    public static final FormatInfoEncoder INSTANCE = new FormatInfoEncoder();
    public static final i8.c FORMAT_FIELD;

    static {
        // The descriptor is built once, at class load, from a ProtoFieldAnnotation that carries
        // tag 1.
        HashMap map = q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(1, Visibility.DEFAULT));
        FORMAT_FIELD = new i8.c("format", q2.c.k(map));
    }

    @Override // i8.d_2
    public final void a(Object obj, Object context) throws IOException {
        FormatInfo formatInfo = (FormatInfo) obj;
        i8.e_2 encoderContext = (i8.e_2) context;
        EncodedValue encodedValue = formatInfo.format;
        encoderContext.a(FORMAT_FIELD, encodedValue);
    }
}
