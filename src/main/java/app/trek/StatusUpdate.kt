package app.trek

import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo
import com.lorvevel.sdk.api.utils.LorvevelMessageID
import com.lorvevel.sdk.api.utils.LorvevelStatusCode

/*
 * What TrekDevice's global listeners pass on to Dart (written for the build: TrekDevice calls
 * these, but the first commit holds no file of them). Only successful, non-null messages count.
 */

/**
 * Environment detection: the adaptive level, and the on/off flag (on only when the Int is 1).
 */
fun eqStatusUpdate(statusCode: LorvevelStatusCode?, message: LorvevelBaseMsg?, device: TrekDevice) {
    if (statusCode != LorvevelStatusCode.STATUS_SUCCESS) return
    val msg = message ?: return
    val payload = msg.msgContent
    when {
        msg.msgID == LorvevelMessageID.ENVIRONMENT_DETECTION_INFO && payload is LorvevelEnvironmentDetectionInfo ->
            device.app.trekManager!!.channel.invokeMethod("reportAdaptiveLevel", payload.level.value, null)
        msg.msgID == LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS && payload is Int ->
            device.app.trekManager!!.channel.invokeMethod("reportEnvironmentDetectionOnOff", payload == 1, null)
    }
}

/**
 * Custom command replies and device notifications go to Dart as they are. The 9-byte notification
 * 05 5B 05 00 12 20 xx 00 yy carries the colour (xx = B2) or the box battery level (xx = D2) in yy.
 */
fun batteryStatusUpdate(statusCode: LorvevelStatusCode?, message: LorvevelBaseMsg?, device: TrekDevice) {
    if (statusCode != LorvevelStatusCode.STATUS_SUCCESS) return
    val msg = message ?: return
    if (msg.msgID != LorvevelMessageID.SEND_CUSTOM_CMD && msg.msgID != LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE) return
    val data = msg.msgContent as? ByteArray ?: return
    device.app.trekManager!!.channel.invokeMethod("reportCustomResponse", data, null)
    if (data.size != 9 || data[0].toInt() != 5 || data[1].toInt() != 91 || data[2].toInt() != 5 ||
        data[3].toInt() != 0 || data[4].toInt() != 18 || data[5].toInt() != 32 || data[7].toInt() != 0
    ) return
    when (data[6].toInt()) {
        -78 -> {
            // A colour outside the enum leaves the colour unchanged.
            val color = TrekDevice.Color2.values().getOrNull(data[8].toInt()) ?: return
            device.color = color
            device.dispatchEvent(TrekDevice.Event.MODEL_CHANGED)
        }
        -46 -> {
            // A negative level marks the box as disconnected.
            device.batteryLevels[TrekDevice.Side.BOX] = data[8].toInt()
            device.batteryConnected[TrekDevice.Side.BOX] = data[8] >= 0
            device.dispatchEvent(TrekDevice.Event.BATTERY_LEVEL_CHANGED)
        }
    }
}
