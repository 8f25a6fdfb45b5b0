/*
 * Downloads firmware bytes for the activity's device from the left URL stored in DeviceStore, then
 * hands the result to the main thread. Each failure becomes a null result, which
 * DownloadFirmwareResultCoroutine shows as a failed download: no stored state, a missing or
 * malformed URL, a non-200 response, or an exception while connecting or reading. The network work
 * runs on whatever thread calls invoke, and only the result handoff is dispatched to Main.
 */
package app.forge

import app.devices.DeviceStore
import com.dorrotia.controlapp.forge.ForgeUpdateFirmwareActivity
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadFirmwareCoroutine(private val activity: ForgeUpdateFirmwareActivity) : (CoroutineScope) -> Unit {
    override fun invoke(scope: CoroutineScope) {
        val store = DeviceStore(activity)
        val deviceState = store.getDeviceState(activity.device.address)
        // A malformed stored URL is handled the same way as a missing one.
        val url = if (deviceState != null) deviceState.urlLeft?.let { try { URL(it) } catch (e: MalformedURLException) { null } } else null
        val bytes = if (url != null) try { val connection = url.openConnection() as HttpURLConnection
            try
            {
                connection.useCaches = false
                connection.doInput = true
                connection.requestMethod = "GET"
                connection.setRequestProperty("Connection", "Keep-Alive")
                connection.setRequestProperty("Cache-Control", "no-cache")
                // If the first read of the response code throws an IOException, the code is read
                // once more. A second failure reaches the outer catch and yields null.
                val responseCode = try {
                    connection.responseCode
                } catch (e: IOException) {
                    connection.responseCode
                }
                if (responseCode == 200) {
                    val inputStream = connection.inputStream
                    val outputStream = ByteArrayOutputStream()
                    // Reads in 8 KB chunks until read returns -1 at the end of the stream.
                    val data = ByteArray(8 * 1024)
                    while (true) {
                        val len = inputStream.read(data)
                        if (len == -1) {
                            break
                        }
                        outputStream.write(data, 0, len)
                    }
                    inputStream.close()
                    outputStream.close()
                    outputStream.toByteArray()
                } else null
            } finally {
                // Runs on both the success path and the exception path.
                connection.disconnect()
            }
        } catch (e: Exception) { null } else null
        scope.launch(Dispatchers.Main) { DownloadFirmwareResultCoroutine(bytes, activity).run() }
    }
}
