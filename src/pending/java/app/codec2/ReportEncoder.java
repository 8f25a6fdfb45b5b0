/*
 * Singleton ObjectEncoder for ReportMessage. Once INSTANCE exists, the static block builds one
 * Message descriptor for field number 1 using IntEncoding.DEFAULT.
 */
package app.codec2;

import lorvevel.listeners.AncLogHelper;
import encoding.ObjectEncoder;
import encoding.ObjectEncoderContext;

public final class ReportEncoder implements ObjectEncoder {
    public static final ReportEncoder INSTANCE = new ReportEncoder();

    static {
        Class<Message> clz = Message.class;
        IntEncoding intEncoding = IntEncoding.DEFAULT;
        AncLogHelper.toDescriptor(AncLogHelper.newClassMap(clz, new FieldSpec(1, intEncoding)));
    }

    @Override
    public void encode(Object obj, Object obj2) {
        // Both arguments are cast, so a wrong type fails with ClassCastException.
        ReportMessage reportMessage = (ReportMessage) obj;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        throw null;
    }
}
