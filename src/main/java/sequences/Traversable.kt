/*
 * A minimal iteration contract; the operator iterator() lets Kotlin for-loops run over any
 * implementer.
 */
package sequences

interface Traversable<T> {
    operator fun iterator(): Iterator<T>
}
