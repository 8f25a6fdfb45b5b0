/*
 * Passes a raw Iterator to MapValueIterator unchanged and adds no behavior.
 */
package app.codec2;

import java.util.Iterator;

public final class IteratorWrapper extends MapValueIterator {
    public IteratorWrapper(Iterator iterator) {
        super(iterator);
    }
}
