/*
 * Keeps one shared PeEncoder in INSTANCE; loading the class runs q2.c.g and q2.c.o once for each
 * ProtoTag id from 1 through 10 on ProtoMessage, all with Encoding.DEFAULT.
 */
package app.codec2;

import i8.d_2;
import i8.e_2;

public final class PeEncoder implements d_2 {
    public static final PeEncoder INSTANCE;

    static {
        INSTANCE = new PeEncoder();
        // Builds the tag properties of fields 1 to 10; the results are not kept.
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(1, Encoding.DEFAULT)));
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(2, Encoding.DEFAULT)));
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(3, Encoding.DEFAULT)));
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(4, Encoding.DEFAULT)));
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(5, Encoding.DEFAULT)));
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(6, Encoding.DEFAULT)));
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(7, Encoding.DEFAULT)));
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(8, Encoding.DEFAULT)));
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(9, Encoding.DEFAULT)));
        q2.c.o(q2.c.g(ProtoMessage.class, new ProtoTag(10, Encoding.DEFAULT)));
    }

    @Override
    public final void a(Object message, Object encoderContext) {
        // The casts run before the throw, so a message that is not a PeMessage, or a context that
        // is not an e_2, fails with ClassCastException instead.
        PeMessage peMessage = (PeMessage) message;
        e_2 objectEncoderContext = (e_2) encoderContext;
        // Always fails with a NullPointerException.
        throw null;
    }
}
