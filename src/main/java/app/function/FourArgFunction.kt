/*
 * Declares a single invoke that takes no arguments and returns Any?, so lambdas fit.
 */
package app.function

import app.util.functional.Invokable

fun interface FourArgFunction<P1, P2, P3, P4, R> : Invokable<R> {
    operator fun invoke(): Any?
}
