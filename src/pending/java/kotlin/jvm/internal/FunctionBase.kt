/*
 * Marks a function type that reports how many arguments it takes.
 */
package kotlin.jvm.internal

public interface FunctionBase<out R> : Function<R> {
    val arity: Int
}
