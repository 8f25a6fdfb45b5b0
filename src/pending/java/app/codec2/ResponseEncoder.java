/*
 * Singleton ObjectEncoder for ResponseMessage. Class initialization builds six Message
 * descriptors, one for each field number from 1 to 6, each with IntEncoding.DEFAULT. Each passes
 * through AncLogHelper.newClassMap and then toDescriptor.
 */
package app.codec2;

import lorvevel.listeners.AncLogHelper;
import encoding.ObjectEncoder;
import encoding.ObjectEncoderContext;

public final class ResponseEncoder implements ObjectEncoder {
    public static final ResponseEncoder INSTANCE = new ResponseEncoder();

    static {
        // This block runs once, after INSTANCE is created, when the class is first initialized.
        // Each pair of lines differs only in the field number.
        Class<Message> clz = Message.class;
        IntEncoding intEncoding = IntEncoding.DEFAULT;
        AncLogHelper.toDescriptor(AncLogHelper.newClassMap(clz, new FieldSpec(1, intEncoding)));

        Class<Message> clz2 = Message.class;
        IntEncoding intEncoding2 = IntEncoding.DEFAULT;
        AncLogHelper.toDescriptor(AncLogHelper.newClassMap(clz2, new FieldSpec(2, intEncoding2)));

        Class<Message> clz3 = Message.class;
        IntEncoding intEncoding3 = IntEncoding.DEFAULT;
        AncLogHelper.toDescriptor(AncLogHelper.newClassMap(clz3, new FieldSpec(3, intEncoding3)));

        Class<Message> clz4 = Message.class;
        IntEncoding intEncoding4 = IntEncoding.DEFAULT;
        AncLogHelper.toDescriptor(AncLogHelper.newClassMap(clz4, new FieldSpec(4, intEncoding4)));

        Class<Message> clz5 = Message.class;
        IntEncoding intEncoding5 = IntEncoding.DEFAULT;
        AncLogHelper.toDescriptor(AncLogHelper.newClassMap(clz5, new FieldSpec(5, intEncoding5)));

        Class<Message> clz6 = Message.class;
        IntEncoding intEncoding6 = IntEncoding.DEFAULT;
        AncLogHelper.toDescriptor(AncLogHelper.newClassMap(clz6, new FieldSpec(6, intEncoding6)));
    }

    @Override
    public void encode(Object obj, Object obj2) {
        // encode requires a ResponseMessage and an ObjectEncoderContext; other types throw
        // ClassCastException at these casts.
        ResponseMessage object = (ResponseMessage) obj;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        throw null;
    }
}
