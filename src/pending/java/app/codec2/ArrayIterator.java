/*
 * Adapts an ArrayHolder to the StateTextLeftWriter base by reading elements straight from the
 * holder's backing array.
 */
package app.codec2;

public final class ArrayIterator extends StateTextLeftWriter {
    public final ArrayHolder array;

    public ArrayIterator(ArrayHolder array) {
        super(array);
        this.array = array;
    }

    @Override
    public final Object get(int index) {
        Object[] elements = this.array.elements;
        // getClass() throws NullPointerException when the holder's array is null, before any
        // indexing.
        elements.getClass();
        return elements[index];
    }
}
