/*
 * Singleton ValueEncoder for BarcodeRuleSeptetBValue messages. Its class initialiser builds one
 * field descriptor per tag, seven in all, numbered consecutively.
 */
package app.codec2;

import encoding.EncoderContext;
import encoding.ValueEncoder;
import fields.FieldDescriptors;

public final class BarcodeRuleSeptetB implements ValueEncoder {
    public static final BarcodeRuleSeptetB INSTANCE = new BarcodeRuleSeptetB();

    // Field descriptors for tags 1 to 7
    static {
        // Each call pairs the tag number with TagEncoding.DEFAULT in a FieldTagImpl and sets it as
        // the FieldTag property before building. The block runs once, when the class is first
        // used, for example on the first read of INSTANCE.
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(1, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(2, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(3, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(4, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(5, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(6, TagEncoding.DEFAULT)));
        FieldDescriptors.build(FieldDescriptors.withProperty(FieldTag.class, new FieldTagImpl(7, TagEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object context) {
        // The casts fix the accepted types, so anything other than a BarcodeRuleSeptetBValue and
        // an EncoderContext raises ClassCastException.
        BarcodeRuleSeptetBValue msg = (BarcodeRuleSeptetBValue) value;
        EncoderContext events = (EncoderContext) context;
        throw null;
    }
}
