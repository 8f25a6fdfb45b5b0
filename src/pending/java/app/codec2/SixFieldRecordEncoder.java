/*
 * Singleton encoder for SixFieldRecord values; once at class load, its static block passes
 * ProtoFieldAnnotations for tags 1 to 6, each with Visibility.DEFAULT, through q2.c.
 */
package app.codec2;

public final class SixFieldRecordEncoder implements i8.d_2 {
    /**
     * The class has no instance fields, so this shared instance can serve every call.
     */
    public static final SixFieldRecordEncoder INSTANCE = new SixFieldRecordEncoder();

    // Field descriptors for tags 1 to 6
    static {
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(1, Visibility.DEFAULT)));
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(2, Visibility.DEFAULT)));
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(3, Visibility.DEFAULT)));
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(4, Visibility.DEFAULT)));
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(5, Visibility.DEFAULT)));
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(6, Visibility.DEFAULT)));
    }

    @Override // i8.d_2
    public final void a(Object obj, Object context) {
        SixFieldRecord sixFieldRecord = (SixFieldRecord) obj;
        i8.e_2 encoderContext = (i8.e_2) context;
        throw null;
    }
}
