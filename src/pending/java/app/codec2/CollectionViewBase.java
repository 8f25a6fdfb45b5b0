/*
 * Base for entry-set views whose size, emptiness and clear all go to the owning map, which it
 * reaches by casting to EntrySetView, so a subclass of any other type fails there with
 * ClassCastException. Bulk removal first tries a shared helper and, on
 * UnsupportedOperationException, removes the given elements one by one. Bulk retention first tries
 * the inherited algorithm and otherwise falls back to retaining keys in the owner's multimap key
 * set.
 */
package app.codec2;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public abstract class CollectionViewBase extends AbstractSetView {
    @Override // app.codec2.AbstractSetView, java.util.AbstractCollection, java.util.Collection, java.util.Set
    public final void clear() {
        ((EntrySetView) this).owner.clear();
    }

    public abstract boolean contains(Object obj);

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.Set
    public final boolean isEmpty() {
        return ((EntrySetView) this).owner.isEmpty();
    }

    @Override // app.codec2.AbstractSetView, java.util.AbstractSet, java.util.AbstractCollection, java.util.Collection, java.util.Set
    public final boolean removeAll(Collection<?> collection) {
        // Throws NullPointerException for a null argument before any element is touched.
        collection.getClass();
        try {
            return t6.xa_2.Q(this, collection);
        } catch (UnsupportedOperationException e) {
            Iterator<?> it = collection.iterator();
            boolean changed = false;
            while (it.hasNext()) {
                // The OR keeps the result true once any single removal has changed the set.
                changed |= ((EntrySetView) this).remove(it.next());
            }
            return changed;
        }
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.Set
    public final boolean retainAll(Collection<?> collection) {
        collection.getClass();
        try {
            return super.retainAll(collection);
        } catch (UnsupportedOperationException e) {
            // Size the key set so it can hold every entry's key without growing
            int size = collection.size();
            // Small inputs take size plus one after a sign check, so 2 gives capacity 3, while 12
            // gives ceil(12 / 0.75) = 16.
            if (size < 3) {
                StateImageSizeReader.checkNonnegative("expectedSize", size);
                size++;
            } else {
                size = size < 1073741824 ? (int) Math.ceil(size / 0.75) : Integer.MAX_VALUE;
            }
            HashSet hashSet = new HashSet(size);
            for (Object obj : collection) {
                if (contains(obj) && (obj instanceof Map.Entry)) {
                    hashSet.add(((Map.Entry) obj).getKey());
                }
            }
            // Entries are narrowed to their keys, so the owner's key set drops every key with no
            // contained matching entry in the argument.
            return ((AbstractSetView) ((EntrySetView) this).owner.multimap.keySet()).retainAll(hashSet);
        }
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.Set
    public final int size() {
        return ((EntrySetView) this).owner.size();
    }
}
