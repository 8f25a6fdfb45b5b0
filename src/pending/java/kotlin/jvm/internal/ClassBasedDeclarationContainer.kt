package kotlin.jvm.internal

/**
 * Exposes the wrapped Java class; ClassMapping casts every KClass to this type.
 */
public interface ClassBasedDeclarationContainer : kotlin.reflect.KDeclarationContainer {
    /**
     * Returns the runtime Java [Class] instance corresponding to this class.
     */
    public val jClass: Class<*>
}
