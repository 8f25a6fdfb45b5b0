/*
 * Downloads firmware into the plugin's firmwareFile and answers the Flutter call with whether a
 * file was obtained.
 */
package app.forge2

import android.app.Activity
import app.file.downloadFile
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.URL

class DownloadFirmwareTask(private val scope: CoroutineScope, private val plugin: ForgePlugin, private val activity: Activity, private val firmwareUrl: String, private val callback: MethodChannel.Result) {

    fun run() {

        // The download runs on whatever thread calls run(), so the caller must keep this off the
        // main thread.
        plugin.firmwareFile = activity.downloadFile(URL(firmwareUrl), plugin.firmwareFileName)

        // The reply is posted on the main dispatcher, which method-channel results expect, and is
        // true only when firmwareFile is non-null.
        scope.launch(Dispatchers.Main) {
            callback.success(plugin.firmwareFile != null)
        }

    }
}
