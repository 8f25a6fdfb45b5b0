/*
 * Singleton encoder for PairRecord values; at class load its static block passes a tag 1 and a tag
 * 2 ProtoFieldAnnotation through q2.c and keeps none of the results.
 */
package app.codec2;

public final class PairRecordEncoder implements i8.d_2 {
    public static final PairRecordEncoder INSTANCE = new PairRecordEncoder();

    // Field descriptors for tags 1 and 2
    static {
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(1, Visibility.DEFAULT)));
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(2, Visibility.DEFAULT)));
    }

    @Override // i8.d_2
    public final void a(Object obj, Object context) {
        PairRecord pairRecord = (PairRecord) obj;
        i8.e_2 encoderContext = (i8.e_2) context;
        throw null;
    }
}
