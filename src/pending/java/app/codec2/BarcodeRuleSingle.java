/*
 * Singleton ValueEncoder for BarcodeRuleSingleValue messages, with one field descriptor for its
 * only tag.
 */
package app.codec2;

import encoding.EncoderContext;
import encoding.ValueEncoder;
import fields.FieldDescriptors;

public final class BarcodeRuleSingle implements ValueEncoder {
    public static final BarcodeRuleSingle INSTANCE = new BarcodeRuleSingle();

    // Field descriptor for tag 1
    static {
        // Attaches tag 1 with TagEncoding.DEFAULT as the FieldTag property, once, at class
        // initialisation.
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(1, TagEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object context) {
        // Other value or context types raise ClassCastException.
        BarcodeRuleSingleValue msg = (BarcodeRuleSingleValue) value;
        EncoderContext events = (EncoderContext) context;
        throw null;
    }
}
