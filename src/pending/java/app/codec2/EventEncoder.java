/*
 * Singleton ObjectEncoder for EventMessage. The static block creates INSTANCE first, then builds
 * descriptors for Message field numbers 1 and 2 with IntEncoding.DEFAULT.
 */
package app.codec2;

import lorvevel.listeners.AncLogHelper;
import encoding.ObjectEncoder;
import encoding.ObjectEncoderContext;

public final class EventEncoder implements ObjectEncoder {
    public static final EventEncoder INSTANCE;

    static {
        EventEncoder eventEncoder = new EventEncoder();
        INSTANCE = eventEncoder;

        Class<Message> eventClass = Message.class;
        IntEncoding intEncoding = IntEncoding.DEFAULT;
        AncLogHelper.toDescriptor(AncLogHelper.newClassMap(eventClass, new FieldSpec(1, intEncoding)));

        Class<Message> eventClass2 = Message.class;
        IntEncoding intEncodingDefault = IntEncoding.DEFAULT;
        AncLogHelper.toDescriptor(AncLogHelper.newClassMap(eventClass2, new FieldSpec(2, intEncodingDefault)));
    }

    @Override
    public void encode(Object evObj, Object ctxObj) {
        // encode casts to EventMessage and ObjectEncoderContext, so other argument types throw
        // ClassCastException.
        EventMessage ev = (EventMessage) evObj;
        ObjectEncoderContext ctx = (ObjectEncoderContext) ctxObj;
        throw null;
    }
}
