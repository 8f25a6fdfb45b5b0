/*
 * Downloads the firmware file named by the plugin and stores it on the plugin, then reports to
 * Flutter whether a file was stored.
 */
package app.aero2

import android.app.Activity
import io.flutter.plugin.common.MethodChannel
import app.file.downloadFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.URL

class DownloadFirmwareFile(
    private val scope: CoroutineScope,
    private val plugin: Aero2Plugin,
    private val activity: Activity,
    private val url: String,
    private val callback: MethodChannel.Result
) {

    fun run() {
        val fileUrl = URL(url)
        val fileName = plugin.firmwareFileName
        // A null result clears any earlier firmware file on the plugin.
        plugin.firmwareFile = activity.downloadFile(fileUrl, fileName)
        // The reply is posted to the main thread because Flutter expects method results there.
        scope.launch(Dispatchers.Main) {
            callback.success(plugin.firmwareFile != null)
        }
    }
}
