/*
 * Yields first, first+step, and so on, ending on the value equal to last; remaining starts false
 * when step's sign points away from last.
 */
package app.ranges

import java.util.NoSuchElementException

class IntProgressionIterator(first: Int, last: Int, val step: Int) : IntIterator() {

  var remaining: Boolean = if (step > 0) first <= last else first >= last
  val last: Int = last
  var next: Int = (if (this.remaining)
      first
  else
      last)

  override fun hasNext(): Boolean {
    return this.remaining
  }

  override fun nextInt(): Int {
    var value = next
    // For example, 1 to 5 with step 2 yields 1, 3, 5; for 5 to 1 with step 1, next starts at last,
    // so this call throws.
    if (value == last) {
      if (!remaining) throw NoSuchElementException()
      remaining = false
    } else {
      next = value + step
    }
    return value
  }
}
