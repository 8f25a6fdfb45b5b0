/*
 * Gives the Java class behind a class reference, with boxed wrappers instead of primitive classes;
 * the receiver must implement the declaration-container interface or the cast fails.
 */
package reflect

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

// Maps primitive classes to their boxed wrapper classes.
@Suppress("UNCHECKED_CAST")
public val <T : Any> KClass<T>.javaClass: Class<T>
    get() {
        val result = (this as ClassBasedDeclarationContainer).jClass
        if (!result.isPrimitive) return result as Class<T>
        // Matches by primitive name, so "int" yields java.lang.Integer; unmatched names return the
        // primitive class itself.
        return when (result.name) {
            "double" -> java.lang.Double::class.java
            "int" -> java.lang.Integer::class.java
            "byte" -> java.lang.Byte::class.java
            "char" -> java.lang.Character::class.java
            "long" -> java.lang.Long::class.java
            "void" -> java.lang.Void::class.java
            "boolean" -> java.lang.Boolean::class.java
            "float" -> java.lang.Float::class.java
            "short" -> java.lang.Short::class.java
            else -> result
        } as Class<T>
    }
