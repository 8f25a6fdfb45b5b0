/*
 * Downloads the firmware from the URL into the plugin's firmwareFile in the caller's context,
 * which FirmwarePlugin sets to Dispatchers.IO, then replies on the main dispatcher with whether a
 * file resulted.
 */
package app.trek

import android.app.Activity
import app.file.downloadFile
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.URL

fun CoroutineScope.downloadFirmwareFile(plugin: FirmwarePlugin, activity: Activity, urlData: String, callback: MethodChannel.Result) {
    plugin.firmwareFile = activity.downloadFile(URL(urlData), plugin.firmwareFileName)
    launch(Dispatchers.Main) { callback.success(plugin.firmwareFile != null) }
}
