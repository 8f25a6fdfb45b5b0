/*
 * invoke takes a WindowLayoutInfo flow collector, a WindowLayoutInfo and one Any? value, and
 * returns Any?.
 */
package app.function

import androidx.window.layout.WindowLayoutInfo
import app.flow.FlowCollector
import app.util.functional.Invokable

fun interface ThreeArgFunction<P1, P2, P3, R> : Invokable<R> {
    operator fun invoke(arg1: FlowCollector<WindowLayoutInfo>, arg2: WindowLayoutInfo, arg3: Any?): Any?
}
