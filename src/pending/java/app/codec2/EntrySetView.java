/*
 * Entry-set view over the owner's map, in which iteration yields MapEntryIterator entries.
 * Removing an entry drops its key from the multimap's backing map and clears the value collection
 * that was mapped to that key.
 */
package app.codec2;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class EntrySetView extends CollectionViewBase {
  public final EarphoneTopWriterRight owner;
  
  public EntrySetView(EarphoneTopWriterRight paramEarphoneTopWriterRight) {
    this.owner = paramEarphoneTopWriterRight;
  }
  
  @Override
  public final boolean contains(Object paramObject) {
    Collection collection = this.owner.map.entrySet();
    boolean bool = false;
    // objects the backing set cannot handle count as absent
    try {
      bool = collection.contains(paramObject);
    } catch (ClassCastException | NullPointerException exception) {}
    return bool;
  }
  
  @Override
  public final Iterator iterator() {
    return new MapEntryIterator(this.owner);
  }
  
  @Override
  public final boolean remove(Object paramObject) {
    // Anything not found, including objects the backing set rejects, returns false without
    // touching the map.
    if (!contains(paramObject))
      return false; 
    Map.Entry entry = (Map.Entry) paramObject;
    entry.getClass();
    AbstractLongMultimap abstractLongMultimap = this.owner.multimap;
    Object key = entry.getKey();
    Map map = abstractLongMultimap.map;
    map.getClass();
    Object removed = null;
    try {
      // If the backing map rejects the key, removed stays null and nothing is cleared, but the
      // method still returns true.
      removed = map.remove(key);
    } catch (ClassCastException | NullPointerException exception) {}
    Collection collection = (Collection) removed;
    if (collection != null) {
      collection.size();
      collection.clear();
    } 
    return true;
  }
}
