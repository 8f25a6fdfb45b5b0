package app.ranges

class IntRange
/**
 * Creates an int range.
 *
 * @param start the inclusive start of the range.
 * @param endInclusive the inclusive end of the range.
 */
(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {

  override fun isEmpty(): Boolean {
    return first > last
  }

  override fun equals(other: Any?): Boolean {
    if (other is IntRange) {
      // All empty ranges are equal whatever their bounds, e.g. 1..0 equals 5..2.
      return isEmpty() && other.isEmpty() || first == other.first && last == other.last
    }
    return false
  }

  override fun hashCode(): Int {
    // Empty ranges share hash -1 to stay consistent with equals.
    return if (isEmpty()) -1 else 31 * first + last
  }

  override fun toString(): String {
    return "$first..$last"
  }

  companion object {

    /** An empty range of values of type Int.  */
    val EMPTY = IntRange(1, 0)
  }
}
