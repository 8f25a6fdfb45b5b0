/*
 * Singleton ValueEncoder for BarcodeRuleDoubleValue messages, with field descriptors built for its
 * two tags.
 */
package app.codec2;

import encoding.EncoderContext;
import encoding.ValueEncoder;
import fields.FieldDescriptors;

public final class BarcodeRuleDouble implements ValueEncoder {
    public static final BarcodeRuleDouble INSTANCE = new BarcodeRuleDouble();

    // Field descriptors for tags 1 and 2
    static {
        // Each descriptor attaches a FieldTagImpl carrying the tag number and TagEncoding.DEFAULT
        // as the FieldTag property. This runs once, when the class is initialised.
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(1, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(2, TagEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object context) {
        // A value or context of any other type fails here with ClassCastException.
        BarcodeRuleDoubleValue msg = (BarcodeRuleDoubleValue) value;
        EncoderContext events = (EncoderContext) context;
        throw null;
    }
}
