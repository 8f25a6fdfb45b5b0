/*
 * Adapts a channel result into a no-argument callback that answers it with null.
 */
package app.channel

import io.flutter.plugin.common.MethodChannel

class SuccessCallback(
    val result: MethodChannel.Result
) : () -> Unit {
    override fun invoke() {
        result.success(null)
    }
}
