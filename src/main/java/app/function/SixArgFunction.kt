/*
 * Types a six-parameter function by its parameter and result types; declares no invoke.
 */
package app.function

import app.util.functional.Invokable

interface SixArgFunction<P1, P2, P3, P4, P5, P6, R> : Invokable<R>
