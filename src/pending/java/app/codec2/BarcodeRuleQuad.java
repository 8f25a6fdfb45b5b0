/*
 * Singleton ValueEncoder for BarcodeRuleQuadValue messages, whose class initialiser builds a field
 * descriptor for each of four consecutive tags.
 */
package app.codec2;

import encoding.EncoderContext;
import encoding.ValueEncoder;
import fields.FieldDescriptors;

public final class BarcodeRuleQuad implements ValueEncoder {
    public static final BarcodeRuleQuad INSTANCE = new BarcodeRuleQuad();

    // Field descriptors for tags 1 to 4
    static {
        // Each call pairs the tag number with TagEncoding.DEFAULT in a FieldTagImpl set as the
        // FieldTag property. The block runs once, at first use of the class.
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(1, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(2, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(3, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(4, TagEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object context) {
        // Any other value or context type raises ClassCastException here.
        BarcodeRuleQuadValue msg = (BarcodeRuleQuadValue) value;
        EncoderContext events = (EncoderContext) context;
        throw null;
    }
}
