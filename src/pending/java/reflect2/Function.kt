/*
 * Adds function modifiers to a callable member and makes it invokable through Invokable.
 */
package reflect2

import app.util.functional.Invokable

interface Function<out R : Any?> : CallableMember<R>, Invokable<R> {
    val isExternal: Boolean
    val isInfix: Boolean
    val isInline: Boolean
    val isOperator: Boolean
    override val isSuspend: Boolean
}
