package app.util.functional

/**
 * Single shared object whose text form reads "kotlin.Unit".
 */
internal object Unit {
    override fun toString() = "kotlin.Unit"
}
