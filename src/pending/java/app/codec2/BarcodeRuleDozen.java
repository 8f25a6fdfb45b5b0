/*
 * Singleton ValueEncoder for BarcodeRuleDozenValue messages. Its class initialiser builds one
 * field descriptor per tag, twelve in all, numbered consecutively from 1. The single shared
 * INSTANCE is the object callers hand to an encoder, and the descriptors are built before it is
 * first reached.
 */
package app.codec2;

import encoding.EncoderContext;
import encoding.ValueEncoder;
import fields.FieldDescriptors;

public final class BarcodeRuleDozen implements ValueEncoder {
    public static final BarcodeRuleDozen INSTANCE = new BarcodeRuleDozen();

    // Field descriptors for tags 1 to 12
    static {
        // Each call wraps a FieldTagImpl holding its tag number and TagEncoding.DEFAULT as the
        // FieldTag property, then builds the descriptor. The block runs once, at the class's first
        // use, for example the first read of INSTANCE, and each line's tag is one more than the
        // line before.
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(1, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(2, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(3, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(4, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(5, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(6, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(7, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(8, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(9, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(10, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(11, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(12, TagEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object context) {
        // These casts fix the accepted types: anything other than a BarcodeRuleDozenValue and an
        // EncoderContext raises ClassCastException.
        BarcodeRuleDozenValue msg = (BarcodeRuleDozenValue) value;
        EncoderContext events = (EncoderContext) context;
        throw null;
    }
}
