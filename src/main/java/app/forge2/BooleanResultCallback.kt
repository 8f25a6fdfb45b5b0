/*
 * Adapts a Flutter method-channel result into a Boolean callback that replies success with the
 * flag.
 */
package app.forge2

import io.flutter.plugin.common.MethodChannel

class BooleanResultCallback(private val callback: MethodChannel.Result) : (Boolean) -> Unit {

    override fun invoke(succeeded: Boolean) {
        callback.success(succeeded)
    }

}
