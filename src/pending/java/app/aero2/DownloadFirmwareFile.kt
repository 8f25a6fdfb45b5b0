package app.aero2

import android.app.Activity
import app.channel.MessageChannel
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
    private val callback: MessageChannel.ChannelCallback
) {

    fun run() {
        val fileUrl = URL(url)
        val fileName = plugin.firmwareFileName
        plugin.firmwareFile = downloadFile(activity, fileUrl, fileName)
        scope.launch(Dispatchers.Main) {
            callback.reply(plugin.firmwareFile != null)
        }
    }
}
