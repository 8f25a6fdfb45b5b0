/*
 * Singleton encoder for TripleEntry values; its static block runs once at class load, passing
 * ProtoFieldAnnotations for tags 1 to 3 through q2.c and keeping no result.
 */
package app.codec2;

public final class TripleEntryEncoder implements i8.d_2 {
    public static final TripleEntryEncoder INSTANCE = new TripleEntryEncoder();

    // Field descriptors for tags 1 to 3
    static {
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(1, Visibility.DEFAULT)));
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(2, Visibility.DEFAULT)));
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(3, Visibility.DEFAULT)));
    }

    @Override // i8.d_2
    public final void a(Object obj, Object context) {
        TripleEntry tripleEntry = (TripleEntry) obj;
        i8.e_2 encoderContext = (i8.e_2) context;
        throw null;
    }
}
