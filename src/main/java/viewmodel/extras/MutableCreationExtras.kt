package viewmodel.extras

/**
 * [CreationExtras] that start with a copy of the values in [initialExtras].
 */
public class MutableCreationExtras(
    initialExtras: CreationExtras = CreationExtras.Empty
) : CreationExtras() {
    /**
     * Entries are copied once, so later changes to initialExtras are not seen here.
     */
    init {
        extras.putAll(initialExtras.extras)
    }
}
