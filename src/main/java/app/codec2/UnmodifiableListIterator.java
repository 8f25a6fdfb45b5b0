/*
 * Abstract list-iterator base that rejects every change: add, set and remove each end in
 * UnsupportedOperationException, and subclasses supply the navigation methods.
 */
package app.codec2;

import java.util.Iterator;
import java.util.ListIterator;

public abstract class UnmodifiableListIterator implements ListIterator, Iterator {
  @Deprecated
  @Override
  public final void add(Object paramObject) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void remove() {
    rejectModification();
    throw null;
  }
  
  /**
   * Throws unconditionally, and remove routes through it.
   */
  @Deprecated
  public final void rejectModification() {
    throw new UnsupportedOperationException();
  }
  
  @Deprecated
  @Override
  public final void set(Object paramObject) {
    throw new UnsupportedOperationException();
  }
}
