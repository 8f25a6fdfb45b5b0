/*
 * Single-method interface: invoke takes a P1 and a P2 and returns R.
 */
package app.function

import app.util.functional.Invokable

fun interface TwoArgFunction<P1, P2, R> : Invokable<R> {
    operator fun invoke(arg1: P1, arg2: P2): R
}
