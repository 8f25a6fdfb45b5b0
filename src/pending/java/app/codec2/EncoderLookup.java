/*
 * Extends BaseLookup with a lookup that returns a NameLeftReader for an object.
 */
package app.codec2;

public interface EncoderLookup extends BaseLookup {
    NameLeftReader lookupEncoder(Object obj);
}
