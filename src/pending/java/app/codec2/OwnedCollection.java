/*
 * Presents the values stored under one key of the owner's map as a live Collection. Reads and
 * writes go to delegate after refreshDelegate has synced it with the map or with the parent view.
 * When a write turns the collection from empty to non-empty, putIntoMap registers it under the
 * key, and when a write empties it, removeFromMapIfEmpty drops the key. Both methods walk up to
 * the root view, so only a root's delegate is put in the map.
 */
package app.codec2;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class OwnedCollection extends AbstractCollection {
    public final OwnedCollection parent;
    public final Collection parentDelegate;
    public Collection delegate;
    public final Object key;
    public final AbstractLongMultimap owner;

    public OwnedCollection(AbstractLongMultimap owner, Object key, Collection delegate, OwnedCollection parent) {
        Collection parentCollection;
        this.owner = owner;
        this.key = key;
        this.delegate = delegate;
        this.parent = parent;
        if (parent == null) {
            parentCollection = null;
        } else {
            parentCollection = parent.delegate;
        }
        // parentDelegate records the parent's delegate at construction; refreshDelegate compares
        // against it to detect that the parent has switched collections.
        this.parentDelegate = parentCollection;
    }

    public final boolean add(Object element) {
        refreshDelegate();
        // Emptiness is taken before the add: for example, an empty view for key k that accepts x
        // sees isEmpty true, so map.put(k, delegate) runs.
        boolean isEmpty = this.delegate.isEmpty();
        boolean add = this.delegate.add(element);
        if (add) {
            // getClass here only throws NullPointerException if owner is null.
            this.owner.getClass();
            if (isEmpty) {
                putIntoMap();
            }
        }
        return add;
    }

    public final boolean addAll(Collection collection) {
        // An empty argument returns false before any refresh; otherwise size() refreshes the
        // delegate, and a result of 0 decides registration.
        if (collection.isEmpty()) {
            return false;
        }
        int size = size();
        boolean addAll = this.delegate.addAll(collection);
        if (addAll) {
            this.delegate.size();
            this.owner.getClass();
            if (size == 0) {
                putIntoMap();
            }
        }
        return addAll;
    }

    final void refreshDelegate() {
        OwnedCollection ownedCollection = this.parent;
        if (ownedCollection != null) {
            ownedCollection.refreshDelegate();
            // A parent that now holds another collection means this child's view is stale, so
            // ConcurrentModificationException is thrown.
            if (ownedCollection.delegate != this.parentDelegate) {
                throw new ConcurrentModificationException();
            }
        } else if (this.delegate.isEmpty()) {
            Collection collection = (Collection) this.owner.map.get(this.key);
            if (collection != null) {
                this.delegate = collection;
            }
        }
    }

    public final void clear() {
        // size() refreshes first, and clearing an already empty view touches neither the delegate
        // nor the map.
        if (size() != 0) {
            this.delegate.clear();
            this.owner.getClass();
            removeFromMapIfEmpty();
        }
    }

    public final boolean contains(Object element) {
        refreshDelegate();
        return this.delegate.contains(element);
    }

    public final boolean containsAll(Collection collection) {
        refreshDelegate();
        return this.delegate.containsAll(collection);
    }

    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        refreshDelegate();
        return this.delegate.equals(other);
    }

    final void putIntoMap() {
        OwnedCollection ownedCollection = this.parent;
        if (ownedCollection != null) {
            ownedCollection.putIntoMap();
        } else {
            this.owner.map.put(this.key, this.delegate);
        }
    }

    final void removeFromMapIfEmpty() {
        OwnedCollection ownedCollection = this.parent;
        if (ownedCollection != null) {
            ownedCollection.removeFromMapIfEmpty();
        } else if (this.delegate.isEmpty()) {
            this.owner.map.remove(this.key);
        }
    }

    public final int hashCode() {
        refreshDelegate();
        return this.delegate.hashCode();
    }

    public final Iterator iterator() {
        refreshDelegate();
        return new OwnedIterator(this);
    }

    public final boolean remove(Object element) {
        refreshDelegate();
        boolean remove = this.delegate.remove(element);
        if (remove) {
            this.owner.getClass();
            removeFromMapIfEmpty();
        }
        return remove;
    }

    public final boolean removeAll(Collection collection) {
        if (collection.isEmpty()) {
            return false;
        }
        // also refreshes the delegate
        size();
        boolean removeAll = this.delegate.removeAll(collection);
        if (removeAll) {
            this.delegate.size();
            this.owner.getClass();
            removeFromMapIfEmpty();
        }
        return removeAll;
    }

    public final boolean retainAll(Collection collection) {
        // getClass makes a null argument fail with NullPointerException before anything is
        // changed.
        collection.getClass();
        // also refreshes the delegate
        size();
        boolean retainAll = this.delegate.retainAll(collection);
        if (retainAll) {
            this.delegate.size();
            this.owner.getClass();
            removeFromMapIfEmpty();
        }
        return retainAll;
    }

    public final int size() {
        refreshDelegate();
        return this.delegate.size();
    }

    public final String toString() {
        refreshDelegate();
        return this.delegate.toString();
    }
}
