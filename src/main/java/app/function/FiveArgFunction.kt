/*
 * Types a five-parameter function by its parameter and result types; declares no invoke.
 */
package app.function

import app.util.functional.Invokable

interface FiveArgFunction<P1, P2, P3, P4, P5, R> : Invokable<R>
