/*
 * Describes a callable member: it can be called positionally or by argument map, and it exposes
 * its parameters, return type, modifiers and annotations.
 */
package reflect2

interface CallableMember<out R : Any?> : Annotated {
    fun call(vararg args: Any?): R
    fun callBy(args: Map<Any?, Any?>): R
    val parameters: List<Any>
    val returnType: TypeRef
    val typeParameters: List<Any>
    val visibility: Visibility?
    val isAbstract: Boolean
    val isFinal: Boolean
    val isOpen: Boolean
    val isSuspend: Boolean
}
