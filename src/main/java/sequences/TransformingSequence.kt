/*
 * Lazily maps another Traversable: each iterator() call wraps a fresh source iterator and applies
 * transform only as next() is called.
 */
package sequences

class TransformingSequence<T, R> constructor(
    private val source: Traversable<T>,
    private val transform: (T) -> R
) : Traversable<R> {
    override operator fun iterator(): Iterator<R> = object : Iterator<R> {
        val iterator = source.iterator()
        override fun hasNext() = iterator.hasNext()
        override fun next() = transform(iterator.next())
    }
}
