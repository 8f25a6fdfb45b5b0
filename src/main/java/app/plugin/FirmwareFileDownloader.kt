/*
 * Downloads a firmware file into the plugin's shared firmwareFile field and answers the pending
 * Flutter call with whether a file was obtained.
 */
package app.plugin

import android.app.Activity
import app.file.downloadFile
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.URL

class FirmwareFileDownloader(
    private val scope: CoroutineScope,
    private val plugin: VocaPlugin,
    private val activity: Activity,
    private val urlString: String,
    private val callback: MethodChannel.Result
) {

    fun download() {
        // A malformed URL string throws MalformedURLException here, before the field is changed.
        val url = URL(urlString)
        plugin.firmwareFile = activity.downloadFile(url, plugin.firmwareFileName)
        // The reply is posted on the main thread, where Flutter expects method-channel results.
        scope.launch(Dispatchers.Main) {
            callback.success(plugin.firmwareFile != null)
        }
    }
}
