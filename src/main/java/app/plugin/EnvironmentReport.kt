/*
 * Forwards successful environment-detection messages from the SDK to the Flutter channel. Messages
 * with other IDs, or whose content has an unexpected type, are dropped without any report.
 */
package app.plugin

import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo
import com.lorvevel.sdk.api.utils.LorvevelMessageID
import com.lorvevel.sdk.api.utils.LorvevelStatusCode

class EnvironmentReport(
    private val msg: LorvevelBaseMsg?,
    private val status: LorvevelStatusCode,
    private val device: VocaDevice
) {

    fun report() {
        if (status != LorvevelStatusCode.STATUS_SUCCESS) return
        val message = msg ?: return
        val content = message.msgContent

        when {
            message.msgID == LorvevelMessageID.ENVIRONMENT_DETECTION_INFO && content is LorvevelEnvironmentDetectionInfo -> {
                // Sends the numeric value of the detected level rather than the level object
                // itself.
                device.app.vocaManager!!.channel.invokeMethod("reportAdaptiveLevel", content.level.value, null)
            }

            message.msgID == LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS && content is Int -> {
                // Only a value of exactly 1 reports true, so 0, 2 or any other integer reports
                // false.
                device.app.vocaManager!!.channel.invokeMethod("reportEnvironmentDetectionOnOff", content == 1, null)
            }
        }
    }
}
