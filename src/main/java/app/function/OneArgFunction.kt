/*
 * Single-method interface: invoke takes one P1 and returns R; lambdas fit.
 */
package app.function

import app.util.functional.Invokable

fun interface OneArgFunction<P1, R> : Invokable<R> {
    operator fun invoke(arg1: P1): R
}
