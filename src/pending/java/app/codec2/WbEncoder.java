package app.codec2;

import i8.d_2;
import i8.e_2;

/**
 * Shared encoder for WbMessage. INSTANCE is assigned before the tag calls run.
 */
public final class WbEncoder implements d_2 {
    public static final WbEncoder INSTANCE;

    static {
        INSTANCE = new WbEncoder();
        // Builds the tag properties of fields 1 to 4; the results are not kept.
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(1, Encoding.DEFAULT)));
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(2, Encoding.DEFAULT)));
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(3, Encoding.DEFAULT)));
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(4, Encoding.DEFAULT)));
    }

    @Override
    public final void a(Object message, Object encoderContext) {
        // A non-null argument of another type fails here with ClassCastException.
        WbMessage wbMessage = (WbMessage) message;
        e_2 objectEncoderContext = (e_2) encoderContext;
        // Always fails with a NullPointerException.
        throw null;
    }
}
