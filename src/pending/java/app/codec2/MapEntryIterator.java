/*
 * Walks the owner's map entries and presents each as a KeyValueEntry whose value is a list view
 * over the multimap for that key. The last value collection returned is kept in currentValues, so
 * remove can drop the entry and empty that collection, once per call to next.
 */
package app.codec2;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

public final class MapEntryIterator implements Iterator {
  public final Iterator entryIterator;
  
  public Collection currentValues;
  
  public final EarphoneTopWriterRight owner;
  
  public MapEntryIterator(EarphoneTopWriterRight paramEarphoneTopWriterRight) {
    this.owner = paramEarphoneTopWriterRight;
    this.entryIterator = paramEarphoneTopWriterRight.map.entrySet().iterator();
  }
  
  @Override
  public final boolean hasNext() {
    return this.entryIterator.hasNext();
  }
  
  @Override
  public final Object next() {
    Iterator<Map.Entry> iterator = this.entryIterator;
    Map.Entry entry = iterator.next();
    this.currentValues = (Collection)entry.getValue();
    Object object = entry.getKey();
    // Both casts assume that the owner's multimap is a ListLongMultimap and that every value is a
    // List; otherwise they throw ClassCastException.
    ListLongMultimap listMultimap = (ListLongMultimap)this.owner.multimap;
    List list = (List)(Collection)entry.getValue();
    // random-access lists get a random-access view
    MultimapListView listView = list instanceof RandomAccess ? new RandomAccessMultimapListView(listMultimap, object, list, null) : new MultimapListView(listMultimap, object, list, null);
    return new KeyValueEntry(object, listView);
  }
  
  @Override
  public final void remove() {
    int i;
    // Example: after next, currentValues is non-null and remove proceeds; a second remove finds
    // null and throws.
    if (this.currentValues != null) {
      i = 1;
    } else {
      i = 0;
    } 
    if (i != 0) {
      Iterator iterator = this.entryIterator;
      iterator.remove();
      this.currentValues.size();
      this.currentValues.clear();
      this.currentValues = null;
      return;
    } 
    throw new IllegalStateException("no calls to next() since the last call to remove()");
  }
}
