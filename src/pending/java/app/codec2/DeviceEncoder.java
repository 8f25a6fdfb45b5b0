/*
 * Singleton ObjectEncoder whose encode takes a FingerprintInfo. At class initialization it builds
 * four Message descriptors, for field numbers 1 to 4, each using IntEncoding.DEFAULT.
 */
package app.codec2;

import lorvevel.listeners.AncLogHelper;
import encoding.ObjectEncoder;
import encoding.ObjectEncoderContext;

public final class DeviceEncoder implements ObjectEncoder {
    public static final DeviceEncoder INSTANCE = new DeviceEncoder();

    static {
        // Runs once, after the INSTANCE initializer above, when the class is first initialized.
        Class<Message> messageClass = Message.class;
        IntEncoding accessMode = IntEncoding.DEFAULT;
        AncLogHelper.toDescriptor(AncLogHelper.newClassMap(messageClass, new FieldSpec(1, accessMode)));

        Class<Message> messageClass2 = Message.class;
        IntEncoding accessMode2 = IntEncoding.DEFAULT;
        AncLogHelper.toDescriptor(AncLogHelper.newClassMap(messageClass2, new FieldSpec(2, accessMode2)));

        Class<Message> messageClass3 = Message.class;
        IntEncoding accessMode3 = IntEncoding.DEFAULT;
        AncLogHelper.toDescriptor(AncLogHelper.newClassMap(messageClass3, new FieldSpec(3, accessMode3)));

        Class<Message> messageClass4 = Message.class;
        IntEncoding accessMode4 = IntEncoding.DEFAULT;
        AncLogHelper.toDescriptor(AncLogHelper.newClassMap(messageClass4, new FieldSpec(4, accessMode4)));
    }

    @Override
    public void encode(Object obj, Object obj2) {
        // The first argument must be a FingerprintInfo and the second an ObjectEncoderContext, or
        // these casts throw ClassCastException.
        FingerprintInfo messageVal = (FingerprintInfo) obj;
        ObjectEncoderContext encoderContextVal = (ObjectEncoderContext) obj2;
        throw null;
    }
}
