/*
 * Singleton encoder for SparseRecord values; at class load its static block passes
 * ProtoFieldAnnotations for five tags through q2.c.
 */
package app.codec2;

public final class SparseRecordEncoder implements i8.d_2 {
    public static final SparseRecordEncoder INSTANCE = new SparseRecordEncoder();

    // Field descriptors for tags 1, 2, 4, 5 and 6
    static {
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(1, Visibility.DEFAULT)));
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(2, Visibility.DEFAULT)));
        // Tag 3 is skipped, so the sequence runs 1, 2, 4, 5, 6.
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(4, Visibility.DEFAULT)));
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(5, Visibility.DEFAULT)));
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(6, Visibility.DEFAULT)));
    }

    @Override // i8.d_2
    public final void a(Object obj, Object context) {
        SparseRecord sparseRecord = (SparseRecord) obj;
        i8.e_2 encoderContext = (i8.e_2) context;
        throw null;
    }
}
