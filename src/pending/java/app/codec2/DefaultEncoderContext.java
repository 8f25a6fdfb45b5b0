/*
 * Preset ByteConverter that passes a fresh ConverterDefaults to its parent constructor.
 */
package app.codec2;

public final class DefaultEncoderContext extends ByteConverter {
    public DefaultEncoderContext() {
        super(new ConverterDefaults());
    }
}
