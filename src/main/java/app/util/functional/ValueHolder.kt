package app.util.functional

/**
 * Read-only contract for anything that exposes one value of type T.
 */
interface ValueHolder<out T> {
    val value: T
}
