/*
 * Singleton ValueEncoder for BarcodeRuleTripleAValue messages, whose class initialiser builds a
 * descriptor for each of three consecutive tags.
 */
package app.codec2;

import encoding.EncoderContext;
import encoding.ValueEncoder;
import fields.FieldDescriptors;

public final class BarcodeRuleTripleA implements ValueEncoder {
    public static final BarcodeRuleTripleA INSTANCE = new BarcodeRuleTripleA();

    // Field descriptors for tags 1 to 3
    static {
        // Each call puts a FieldTagImpl with the tag number and TagEncoding.DEFAULT in as the
        // FieldTag property. The block runs once, when the class is initialised.
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(1, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(2, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(3, TagEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object context) {
        // Any other value or context type raises ClassCastException here.
        BarcodeRuleTripleAValue msg = (BarcodeRuleTripleAValue) value;
        EncoderContext events = (EncoderContext) context;
        throw null;
    }
}
