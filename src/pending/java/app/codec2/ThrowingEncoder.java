/*
 * Fallback ObjectEncoder that accepts any instance and always fails.
 */
package app.codec2;

import encoding.EncodingException;
import encoding.ObjectEncoder;
import encoding.ObjectEncoderContext;

/**
 * Encoder that throws for a type it has no encoder for.
 */
public final class ThrowingEncoder implements ObjectEncoder {
    public static final ThrowingEncoder INSTANCE = new ThrowingEncoder();

    @Override
    public void encode(Object instance, Object encoderContext) {
        ObjectEncoderContext ctx = (ObjectEncoderContext) encoderContext;
        // getCanonicalName returns null for anonymous and local classes, so the message then ends
        // in "null".
        String className = instance.getClass().getCanonicalName();
        throw new EncodingException(new StringBuilder("Couldn't find encoder for type ").append(className).toString());
    }
}
