/*
 * Base for lambda objects, which fix their argument count at construction.
 */
package kotlin.jvm.internal

import java.io.Serializable

public abstract class Lambda<out R>(override val arity: Int) : FunctionBase<R>, Serializable {
    override fun toString(): String = Reflection.renderLambdaToString(this)
}
