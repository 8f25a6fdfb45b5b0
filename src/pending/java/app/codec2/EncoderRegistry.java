/*
 * Holds encoders keyed by class in two maps, with ThrowingEncoder as the fallback.
 */
package app.codec2;

import encoderconfig.EncoderConfig;
import encoding.ObjectEncoder;
import java.util.HashMap;

/**
 * Registry of encoders by type, with a fallback encoder that throws.
 */
public final class EncoderRegistry implements EncoderConfig {
    public final HashMap encoders = new HashMap();
    public final HashMap lazyEncoders = new HashMap();
    public final ThrowingEncoder fallbackEncoder = ThrowingEncoder.INSTANCE;

    @Override
    public EncoderConfig register(Class cls, ObjectEncoder encoder) {
        // Registering replaces any earlier encoder for the class, drops its lazy entry and returns
        // this for chaining.
        this.encoders.put(cls, encoder);
        this.lazyEncoders.remove(cls);
        return this;
    }
}
