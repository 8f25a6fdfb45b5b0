/*
 * Turns an iterator of Map.Entry objects into an iterator of their values, while hasNext and
 * remove pass straight to the wrapped iterator.
 */
package app.codec2;

import java.util.Iterator;
import java.util.Map;

public abstract class MapValueIterator implements Iterator {
  public final Iterator delegate;
  
  public MapValueIterator(Iterator paramIterator) {
    // A null argument fails here with NullPointerException.
    paramIterator.getClass();
    this.delegate = paramIterator;
  }
  
  @Override
  public final boolean hasNext() {
    return this.delegate.hasNext();
  }
  
  @Override
  public final Object next() {
    return ((Map.Entry)this.delegate.next()).getValue();
  }
  
  @Override
  public final void remove() {
    this.delegate.remove();
  }
}
