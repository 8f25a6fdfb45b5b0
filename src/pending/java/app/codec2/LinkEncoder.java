/*
 * Singleton ObjectEncoder for LinkMessage whose class initialization builds a single descriptor:
 * field number 1 of Message with IntEncoding.DEFAULT.
 */
package app.codec2;

import lorvevel.listeners.AncLogHelper;
import encoding.ObjectEncoder;
import encoding.ObjectEncoderContext;

public final class LinkEncoder implements ObjectEncoder {
    public static final LinkEncoder INSTANCE = new LinkEncoder();

    static {
        Class<Message> clz = Message.class;
        IntEncoding intEncoding = IntEncoding.DEFAULT;
        AncLogHelper.toDescriptor(AncLogHelper.newClassMap(clz, new FieldSpec(1, intEncoding)));
    }

    @Override
    public void encode(Object obj, Object obj2) {
        // A first argument that is not a LinkMessage fails this cast with ClassCastException.
        LinkMessage linkMessage = (LinkMessage) obj;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        throw null;
    }
}
