/*
 * Singleton encoder for TripleRecord values; when the class loads, its static block passes
 * ProtoFieldAnnotations for tags 1, 2 and 3 through q2.c and discards the results.
 */
package app.codec2;

public final class TripleRecordEncoder implements i8.d_2 {
    public static final TripleRecordEncoder INSTANCE = new TripleRecordEncoder();

    // Field descriptors for tags 1 to 3
    static {
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(1, Visibility.DEFAULT)));
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(2, Visibility.DEFAULT)));
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(3, Visibility.DEFAULT)));
    }

    @Override // i8.d_2
    public final void a(Object obj, Object context) {
        TripleRecord tripleRecord = (TripleRecord) obj;
        i8.e_2 encoderContext = (i8.e_2) context;
        throw null;
    }
}
