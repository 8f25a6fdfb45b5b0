/*
 * Set view over a map's keys whose membership, size and emptiness queries go straight to the
 * backing map, so they reflect the map's current contents without copying them.
 */
package app.codec2;

import java.util.Iterator;
import java.util.Map;

public class KeySetView extends AbstractSetView {
    public final Map backingMap;

    public KeySetView(Map map) {
        // Rejects a null map with NullPointerException at construction rather than on first use.
        map.getClass();
        this.backingMap = map;
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.Set
    public final boolean contains(Object obj) {
        return this.backingMap.containsKey(obj);
    }

    @Override // java.util.AbstractSet, java.util.AbstractCollection, java.util.Collection, app.codec2.AbstractSetView, java.util.Set
    public final Iterator iterator() {
        throw null;
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.Set
    public final boolean isEmpty() {
        return this.backingMap.isEmpty();
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.Set
    public final int size() {
        return this.backingMap.size();
    }
}
