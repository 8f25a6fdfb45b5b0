/*
 * Wraps a single immutable byte so it can be passed as an object.
 */
package app.partition;

public final class ByteHolder {
    public final byte value;

    public ByteHolder(byte value) {
        this.value = value;
    }
}
