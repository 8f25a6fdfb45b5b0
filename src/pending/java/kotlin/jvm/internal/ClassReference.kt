/*
 * Compares, hashes and prints class references by the wrapped Java class alone, so two references
 * to one class are equal.
 */
package kotlin.jvm.internal

/**
 * Minimal [ClassBasedDeclarationContainer] that only wraps the runtime [Class].
 */
public class ClassReference(override val jClass: Class<*>) : ClassBasedDeclarationContainer {
    override fun equals(other: Any?): Boolean =
        other is ClassReference && jClass == other.jClass

    override fun hashCode(): Int = jClass.hashCode()

    override fun toString(): String = "$jClass (Kotlin reflection is not available)"
}
