/*
 * Singleton ObjectEncoder for StatusMessage. The static block assigns INSTANCE and then builds
 * three Message descriptors, for field numbers 1 to 3, each with IntEncoding.DEFAULT.
 */
package app.codec2;

import lorvevel.listeners.AncLogHelper;
import encoding.ObjectEncoder;
import encoding.ObjectEncoderContext;

public final class StatusEncoder implements ObjectEncoder {
    public static final StatusEncoder INSTANCE;

    static {
        // INSTANCE is assigned here rather than at its declaration, so it is set before any
        // descriptor is built.
        StatusEncoder statusEncoder = new StatusEncoder();
        INSTANCE = statusEncoder;

        Class<Message> container = Message.class;
        IntEncoding intEncoding = IntEncoding.DEFAULT;
        AncLogHelper.toDescriptor(AncLogHelper.newClassMap(container, new FieldSpec(1, intEncoding)));

        Class<Message> container2 = Message.class;
        IntEncoding intEncoding2 = IntEncoding.DEFAULT;
        AncLogHelper.toDescriptor(AncLogHelper.newClassMap(container2, new FieldSpec(2, intEncoding2)));

        Class<Message> container3 = Message.class;
        IntEncoding intEncoding3 = IntEncoding.DEFAULT;
        AncLogHelper.toDescriptor(AncLogHelper.newClassMap(container3, new FieldSpec(3, intEncoding3)));
    }

    @Override
    public void encode(Object statusInstance, Object ctx) {
        // Casts to StatusMessage and ObjectEncoderContext; other argument types throw
        // ClassCastException.
        StatusMessage statusMessage = (StatusMessage) statusInstance;
        ObjectEncoderContext encoderContext = (ObjectEncoderContext) ctx;
        throw null;
    }
}
