/*
 * Singleton encoder for ValueItem values; at class load its static block passes a single tag 1
 * ProtoFieldAnnotation through q2.c.
 */
package app.codec2;

public final class ValueItemEncoder implements i8.d_2 {
    public static final ValueItemEncoder INSTANCE = new ValueItemEncoder();

    // Field descriptor for tag 1
    static {
        q2.c.o(q2.c.g(ProtoAnnotation.class, new ProtoFieldAnnotation(1, Visibility.DEFAULT)));
    }

    @Override // i8.d_2
    public final void a(Object obj, Object context) {
        ValueItem valueItem = (ValueItem) obj;
        i8.e_2 encoderContext = (i8.e_2) context;
        throw null;
    }
}
