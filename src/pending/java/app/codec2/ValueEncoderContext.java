/*
 * Single-value writer that forwards one string or boolean to an underlying output under the
 * current fieldDescriptor and inlineFlag. Like EncodingEngine, it uses ObjectWriter in mode 0 and
 * t6.g_2 otherwise. Every write first marks the context as used, so a second write of any kind
 * throws i8.b_2 before it reaches the output.
 */
package app.codec2;

import java.io.IOException;

public final class ValueEncoderContext implements i8.g_2 {
    /**
     * This field is public and mutable and is read at write time, so whichever descriptor is in
     * place when b or d runs is the one used.
     */
    public i8.c fieldDescriptor;
    public final int mode;
    public boolean valueEncoded;
    public boolean inlineFlag;
    /**
     * The output is cast to ObjectWriter or t6.g_2 according to mode, so a mismatched output
     * throws ClassCastException on the first write.
     */
    public final i8.e_2 output;

    public ValueEncoderContext(i8.e_2 output, int mode) {
        this.mode = mode;
        this.valueEncoded = false;
        this.inlineFlag = false;
        this.output = output;
    }

    // Only one value may be written through this context
    public final void markValueEncoded() {
        switch (this.mode) {
            case 0:
                if (this.valueEncoded) {
                    throw new i8.b_2("Cannot encode a second value in the ValueEncoderContext");
                }
                this.valueEncoded = true;
                return;
            default:
                if (this.valueEncoded) {
                    throw new i8.b_2("Cannot encode a second value in the ValueEncoderContext");
                }
                this.valueEncoded = true;
                return;
        }
    }

    @Override // i8.g_2
    public final i8.g_2 b(String value) throws IOException {
        switch (this.mode) {
            case 0:
                markValueEncoded();
                ((ObjectWriter) this.output).add(this.fieldDescriptor, value, this.inlineFlag);
                return this;
            default:
                markValueEncoded();
                ((t6.g_2) this.output).b(this.fieldDescriptor, value, this.inlineFlag);
                return this;
        }
    }

    @Override // i8.g_2
    public final i8.g_2 d(boolean value) throws IOException {
        int mode = this.mode;
        i8.e_2 encoderContext = this.output;
        switch (mode) {
            case 0:
                markValueEncoded();
                ((ObjectWriter) encoderContext).addBool(this.fieldDescriptor, value ? 1 : 0, this.inlineFlag);
                return this;
            default:
                markValueEncoded();
                ((t6.g_2) encoderContext).d(this.fieldDescriptor, value ? 1 : 0, this.inlineFlag);
                return this;
        }
    }
}
