/*
 * Singleton ValueEncoder for BarcodeRuleDoubleBValue messages, with field descriptors built for
 * its two tags.
 */
package app.codec2;

import encoding.EncoderContext;
import encoding.ValueEncoder;
import fields.FieldDescriptors;

public final class BarcodeRuleDoubleB implements ValueEncoder {
    public static final BarcodeRuleDoubleB INSTANCE = new BarcodeRuleDoubleB();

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
        BarcodeRuleDoubleBValue msg = (BarcodeRuleDoubleBValue) value;
        EncoderContext events = (EncoderContext) context;
        throw null;
    }
}
