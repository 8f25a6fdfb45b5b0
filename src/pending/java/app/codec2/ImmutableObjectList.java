/*
 * Fixed-size list view over the first length slots of an object array, with one shared EMPTY
 * instance of size zero.
 */
package app.codec2;

public final class ImmutableObjectList extends FixedList {
    public static final ImmutableObjectList EMPTY = new ImmutableObjectList(0, new Object[0]);
    public final transient Object[] elements;
    public final transient int length;

    public ImmutableObjectList(int length, Object[] elements) {
        this.elements = elements;
        this.length = length;
    }

    @Override
    public final int copyInto(int i, Object[] target) {
        Object[] source = this.elements;
        int length = this.length;
        // Copies length elements into target starting at index i and returns the next free index.
        // With i = 3 and length 2, target[3] and target[4] are filled and 5 is returned.
        System.arraycopy(source, 0, target, i, length);
        return i + length;
    }

    @Override
    public final Object get(int i) {
        // Bounds come from length, not the array size, so slots past length stay hidden.
        // getClass() then throws for a null element, so get never returns null.
        Checks.checkIndex(i, this.length);
        Object obj = this.elements[i];
        obj.getClass();
        return obj;
    }

    @Override
    public final int endOffset() {
        return this.length;
    }

    @Override
    public final int offset() {
        return 0;
    }

    @Override
    public final Object[] internalArray() {
        // Returns the backing array itself rather than a copy.
        return this.elements;
    }

    @Override
    public final int size() {
        return this.length;
    }
}
