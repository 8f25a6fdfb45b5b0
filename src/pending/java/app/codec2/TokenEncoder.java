/*
 * Singleton ObjectEncoder for TokenMessage. Class initialization builds descriptors for Message
 * field numbers 1 and 2 with IntEncoding.DEFAULT.
 */
package app.codec2;

import lorvevel.listeners.AncLogHelper;
import encoding.ObjectEncoder;
import encoding.ObjectEncoderContext;

public final class TokenEncoder implements ObjectEncoder {
    public static final TokenEncoder INSTANCE = new TokenEncoder();

    static {
        // Runs once, after INSTANCE is created by its initializer above.
        Class<Message> clz = Message.class;
        IntEncoding intEncoding = IntEncoding.DEFAULT;
        AncLogHelper.toDescriptor(AncLogHelper.newClassMap(clz, new FieldSpec(1, intEncoding)));

        Class<Message> clz2 = Message.class;
        IntEncoding intEncodingDefault = IntEncoding.DEFAULT;
        AncLogHelper.toDescriptor(AncLogHelper.newClassMap(clz2, new FieldSpec(2, intEncodingDefault)));
    }

    @Override
    public void encode(Object obj, Object obj2) {
        // Other argument types fail these casts with ClassCastException.
        TokenMessage tokenMessage = (TokenMessage) obj;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        throw null;
    }
}
