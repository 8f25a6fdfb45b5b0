/*
 * Wraps one iterator as a Traversable; every iterator() call returns that same iterator, so items
 * are consumed once.
 */
package sequences

class IteratorSequence(
    private val source: Iterator<Any?>
) : Traversable<Any?> {
    override fun iterator(): Iterator<Any?> = source
}
