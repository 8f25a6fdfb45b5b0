/*
 * Single-method interface: invoke takes nothing and returns R, so lambdas fit.
 */
package app.function

import app.util.functional.Invokable

fun interface NoArgFunction<R> : Invokable<R> {
    operator fun invoke(): R
}
