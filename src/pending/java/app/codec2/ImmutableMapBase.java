/*
 * Gives a read-only Map over the entries held by ImmutableMapImpl. Every mutator throws
 * UnsupportedOperationException, and every lookup rests on the abstract get. The entry, key and
 * value views are built on first use and kept in transient fields. The casts to ImmutableMapImpl
 * mean a subclass of any other type fails with ClassCastException as soon as a view is needed.
 */
package app.codec2;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class ImmutableMapBase implements Map, Serializable {
    /**
     * The cached views start null and are filled lazily; being transient, they come back null
     * after deserialization and are built again on next use.
     */
    public transient EntrySetView entrySetCache;
    public transient KeySetView keySetCache;
    public transient ValuesView valuesCache;

    @Deprecated
    public final void clear() {
        throw new UnsupportedOperationException();
    }

    public final boolean containsKey(Object key) {
        // A key mapped to a null value reads as absent here, since presence is judged only by get
        // returning non-null.
        if (get(key) != null) {
            return true;
        }
        return false;
    }

    public final boolean containsValue(Object value) {
        ValuesView valuesView = this.valuesCache;
        if (valuesView == null) {
            // containsValue and values share this one cached view, so whichever runs first creates
            // it.
            valuesView = new ValuesView(1, 1, ((ImmutableMapImpl) this).entries);
            this.valuesCache = valuesView;
        }
        return valuesView.contains(value);
    }

    public final Set entrySet() {
        EntrySetView entrySetView = this.entrySetCache;
        if (entrySetView != null) {
            return entrySetView;
        }
        EntrySetView newEntrySetView = new EntrySetView((ImmutableMapImpl) this, ((ImmutableMapImpl) this).entries, 1);
        this.entrySetCache = newEntrySetView;
        return newEntrySetView;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof Map) {
            return entrySet().equals(((Map) other).entrySet());
        }
        return false;
    }

    public abstract Object get(Object key);

    public final Object getOrDefault(Object key, Object defaultValue) {
        Object value = get(key);
        // As with containsKey, a stored null value cannot be told apart from a missing key, so the
        // default is returned for both.
        return value != null ? value : defaultValue;
    }

    public final int hashCode() {
        EntrySetView entrySetView = this.entrySetCache;
        if (entrySetView == null) {
            entrySetView = new EntrySetView((ImmutableMapImpl) this, ((ImmutableMapImpl) this).entries, 1);
            this.entrySetCache = entrySetView;
        }
        // Sum of the entries' hash codes
        Iterator it = entrySetView.iterator();
        // The sum wraps on int overflow; with two entries whose hash codes are 3 and 5 the result
        // is 8.
        int hash = 0;
        while (it.hasNext()) {
            Object entry = it.next();
            hash += entry != null ? entry.hashCode() : 0;
        }
        return hash;
    }

    public final boolean isEmpty() {
        // Returns false without consulting the entries.
        return false;
    }

    public final Set keySet() {
        KeySetView keySetView = this.keySetCache;
        if (keySetView != null) {
            return keySetView;
        }
        // The key set gets its own ValuesView, built with 0 as first argument where the values
        // view uses 1.
        KeySetView newKeySetView = new KeySetView((ImmutableMapImpl) this, new ValuesView(0, 1, ((ImmutableMapImpl) this).entries));
        this.keySetCache = newKeySetView;
        return newKeySetView;
    }

    @Deprecated
    public final Object put(Object key, Object value) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public final void putAll(Map map) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public final Object remove(Object key) {
        throw new UnsupportedOperationException();
    }

    public final String toString() {
        StateImageSizeReader.checkNonnegative("size", 1);
        // The initial capacity works out as min(8, 1073741824) = 8 chars; the builder grows as
        // needed.
        StringBuilder sb = new StringBuilder((int) Math.min(1 * 8L, 1073741824L));
        sb.append('{');
        Iterator it = ((EntrySetView) entrySet()).iterator();
        // first keeps the separator off the front, so entries a=1 and b=2 print as {a=1, b=2}.
        boolean first = true;
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(entry.getKey());
            sb.append('=');
            sb.append(entry.getValue());
        }
        sb.append('}');
        return sb.toString();
    }

    public final Collection values() {
        ValuesView valuesView = this.valuesCache;
        if (valuesView == null) {
            valuesView = new ValuesView(1, 1, ((ImmutableMapImpl) this).entries);
            this.valuesCache = valuesView;
        }
        return valuesView;
    }
}
