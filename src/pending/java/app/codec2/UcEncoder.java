package app.codec2;

import i8.d_2;
import i8.e_2;

/**
 * Shared encoder for UcMessage, exposed through INSTANCE.
 */
public final class UcEncoder implements d_2 {
    public static final UcEncoder INSTANCE;

    static {
        INSTANCE = new UcEncoder();
        // Builds the tag properties of fields 1 to 2; the results are not kept.
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(1, Encoding.DEFAULT)));
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(2, Encoding.DEFAULT)));
    }

    @Override
    public final void a(Object message, Object encoderContext) {
        // A non-null argument of another type fails here with ClassCastException.
        UcMessage ucMessage = (UcMessage) message;
        e_2 objectEncoderContext = (e_2) encoderContext;
        // Always fails with a NullPointerException.
        throw null;
    }
}
