package app.codec2;

import i8.d_2;
import i8.e_2;

/**
 * Shared encoder for M2Message. INSTANCE is assigned before the tag calls run.
 */
public final class M2Encoder implements d_2 {
    public static final M2Encoder INSTANCE;

    static {
        INSTANCE = new M2Encoder();
        // Builds the tag properties of fields 1 to 3; the results are not kept.
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(1, Encoding.DEFAULT)));
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(2, Encoding.DEFAULT)));
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(3, Encoding.DEFAULT)));
    }

    @Override
    public final void a(Object message, Object encoderContext) {
        // A non-null argument of another type fails here with ClassCastException.
        M2Message m2Message = (M2Message) message;
        e_2 objectEncoderContext = (e_2) encoderContext;
        // Always fails with a NullPointerException.
        throw null;
    }
}
