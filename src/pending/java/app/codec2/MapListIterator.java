/*
 * Extends OwnedIterator into a full ListIterator over the list backing a NameLeftReader: each
 * method first calls checkForComodification, then forwards to the wrapped list iterator, and add
 * also registers the owner in its map when the list was empty.
 */
package app.codec2;

import java.util.List;
import java.util.ListIterator;

public final class MapListIterator extends OwnedIterator implements ListIterator {
    public final NameLeftReader owner;

    public MapListIterator(NameLeftReader list) {
        super(list);
        this.owner = list;
    }

    public final void add(Object element) {
        // Emptiness is read before the add because afterwards the list is never empty; only a
        // change from empty to non-empty triggers putIntoMap.
        boolean isEmpty = this.owner.isEmpty();
        checkForComodification();
        ((ListIterator) this.iterator).add(element);
        this.owner.multimap.getClass();
        if (isEmpty) {
            this.owner.putIntoMap();
        }
    }

    public final boolean hasPrevious() {
        checkForComodification();
        return ((ListIterator) this.iterator).hasPrevious();
    }

    public final int nextIndex() {
        checkForComodification();
        return ((ListIterator) this.iterator).nextIndex();
    }

    public final Object previous() {
        checkForComodification();
        return ((ListIterator) this.iterator).previous();
    }

    public final int previousIndex() {
        checkForComodification();
        return ((ListIterator) this.iterator).previousIndex();
    }

    public final void set(Object element) {
        checkForComodification();
        ((ListIterator) this.iterator).set(element);
    }

    public MapListIterator(NameLeftReader list, int index) {
        // Starts the wrapped iterator at index, so the first call to next returns the element at
        // that index.
        super(list, ((List) list.delegate).listIterator(index));
        this.owner = list;
    }
}
