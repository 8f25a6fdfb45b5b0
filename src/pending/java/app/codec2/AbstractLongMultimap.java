/*
 * Multimap base that keeps a Collection of Long values per key, in a map that must start empty.
 * putValue adds one value under a key.
 */
package app.codec2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public abstract class AbstractLongMultimap extends MapViewBase implements Serializable {
    public final transient Map map;

    public AbstractLongMultimap(SeedMap seedMap) {
        if (!seedMap.isEmpty()) {
            throw new IllegalArgumentException();
        }
        this.map = seedMap;
    }

    @Override
    public final boolean putValue(Object obj, Long l) {
        Collection collection = (Collection) this.map.get(obj);
        if (collection == null) {
            // The first value for a key creates an ArrayList of capacity 3, so duplicates are
            // kept: putValue(k, 5L) twice gives [5, 5] and returns true both times.
            ArrayList arrayList = new ArrayList(3);
            if (!arrayList.add(l)) {
                throw new AssertionError("New Collection violated the Collection spec");
            }
            this.map.put(obj, arrayList);
            return true;
        }
        if (!collection.add(l)) {
            return false;
        }
        return true;
    }
}
