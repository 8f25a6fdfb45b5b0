package app.codec2;

import i8.d_2;
import i8.e_2;

/**
 * Shared encoder for N3Message, exposed through INSTANCE.
 */
public final class N3Encoder implements d_2 {
    public static final N3Encoder INSTANCE;

    static {
        INSTANCE = new N3Encoder();
        // Builds the tag property of field 1; the result is not kept.
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(1, Encoding.DEFAULT)));
    }

    @Override
    public final void a(Object message, Object encoderContext) {
        // A non-null argument of another type fails here with ClassCastException.
        N3Message n3Message = (N3Message) message;
        e_2 objectEncoderContext = (e_2) encoderContext;
        // Always fails with a NullPointerException.
        throw null;
    }
}
