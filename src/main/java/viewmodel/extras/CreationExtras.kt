package viewmodel.extras

/**
 * Additional data passed to a factory when an object is constructed.
 */
public abstract class CreationExtras {
    /**
     * Backing map shared by all subclasses, which fill it themselves.
     */
    internal val extras: MutableMap<Any?, Any?> = mutableMapOf()

    /**
     * Default instance of [CreationExtras]. It doesn't contain any value.
     */
    public object Empty : CreationExtras()
}
