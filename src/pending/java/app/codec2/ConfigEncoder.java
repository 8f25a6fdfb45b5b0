/*
 * Singleton ObjectEncoder for ConfigMessage. Class initialization builds one descriptor for each
 * Message field number from 1 to 4, each with IntEncoding.DEFAULT, through
 * AncLogHelper.newClassMap and toDescriptor.
 */
package app.codec2;

import lorvevel.listeners.AncLogHelper;
import encoding.ObjectEncoder;
import encoding.ObjectEncoderContext;

public final class ConfigEncoder implements ObjectEncoder {
    public static final ConfigEncoder INSTANCE = new ConfigEncoder();

    static {
        // INSTANCE is created before this block runs, since its initializer comes first in the
        // source. The descriptors are built once, when the class initializes.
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
    }

    @Override
    public void encode(Object obj, Object obj2) {
        // encode casts its arguments to ConfigMessage and ObjectEncoderContext, so arguments of
        // any other type fail with ClassCastException.
        ConfigMessage configMessage = (ConfigMessage) obj;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        throw null;
    }
}
