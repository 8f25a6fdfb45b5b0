/*
 * Singleton encoder for QuadRecord values; when the class loads, its static block passes
 * ProtoFieldAnnotations for tags 1 to 4 through q2.c.
 */
package app.codec2;

public final class QuadRecordEncoder implements i8.d_2 {
    /**
     * The class holds no instance state, so a single instance can serve every caller.
     */
    public static final QuadRecordEncoder INSTANCE = new QuadRecordEncoder();

    // Field descriptors for tags 1 to 4
    static {
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(1, Visibility.DEFAULT)));
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(2, Visibility.DEFAULT)));
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(3, Visibility.DEFAULT)));
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(4, Visibility.DEFAULT)));
    }

    @Override // i8.d_2
    public final void a(Object obj, Object context) {
        QuadRecord quadRecord = (QuadRecord) obj;
        i8.e_2 encoderContext = (i8.e_2) context;
        throw null;
    }
}
