/*
 * Forwards environment-detection messages to the channel, but only when the status is success and
 * the message is not null. Detection info sends its level's value to "reportAdaptiveLevel", and a
 * detection status with an Int payload sends a boolean to "reportEnvironmentDetectionOnOff".
 */
package app.aero2

import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo
import com.lorvevel.sdk.api.utils.LorvevelMessageID
import com.lorvevel.sdk.api.utils.LorvevelStatusCode

class EnvironmentReportCoroutine(
    private val statusCode: LorvevelStatusCode?,
    private val message: LorvevelBaseMsg?,
    private val device: Aero2Device
) {
    fun report() {
        if (statusCode != LorvevelStatusCode.STATUS_SUCCESS) return
        val msg = message ?: return
        val payload = msg.msgContent
        val id = msg.msgID
        when {
            id == LorvevelMessageID.ENVIRONMENT_DETECTION_INFO -> {
                // A payload of another type ends the call without sending anything.
                val info = payload as? LorvevelEnvironmentDetectionInfo ?: return
                device.app.aeroProManager!!.channel.invokeMethod(
                    "reportAdaptiveLevel",
                    info.level.value,
                    null
                )
            }
            msg.msgID == LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS && payload is Int -> {
                // Only 1 counts as enabled: 0, 2 or any other integer sends false.
                val enabled = payload == 1
                device.app.aeroProManager!!.channel.invokeMethod(
                    "reportEnvironmentDetectionOnOff",
                    enabled,
                    null
                )
            }
        }
    }
}
