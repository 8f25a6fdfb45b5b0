/*
 * Singleton encoder for QuadEntry values; its static block runs once at class load, passing
 * ProtoFieldAnnotations for tags 1 to 4 through q2.c.
 */
package app.codec2;

public final class QuadEntryEncoder implements i8.d_2 {
    /**
     * The class has no instance fields, so this one shared instance can serve every call.
     */
    public static final QuadEntryEncoder INSTANCE = new QuadEntryEncoder();

    // Field descriptors for tags 1 to 4
    static {
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(1, Visibility.DEFAULT)));
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(2, Visibility.DEFAULT)));
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(3, Visibility.DEFAULT)));
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(4, Visibility.DEFAULT)));
    }

    @Override // i8.d_2
    public final void a(Object obj, Object context) {
        QuadEntry quadEntry = (QuadEntry) obj;
        i8.e_2 encoderContext = (i8.e_2) context;
        throw null;
    }
}
