/*
 * Handles one SDK message once its status is success, ending silently on any other or null status,
 * a null message or a payload that is not a byte array. Custom-command replies and unknown device
 * notifications are forwarded unchanged to the "reportCustomResponse" channel method. A
 * custom-command reply that also matches the fixed 9-byte header updates the device's color or box
 * battery state and then notifies a state change.
 */
package app.aero2

import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.utils.LorvevelMessageID
import com.lorvevel.sdk.api.utils.LorvevelStatusCode

class CustomReportCoroutine(
    private val statusCode: LorvevelStatusCode?,
    private val message: LorvevelBaseMsg?,
    private val device: Aero2Device
) {
    fun report() {
        if (statusCode != LorvevelStatusCode.STATUS_SUCCESS) return
        val msg = message ?: return
        val id = msg.msgID
        val payload = msg.msgContent
        when {
            id == LorvevelMessageID.SEND_CUSTOM_CMD -> {
                val data = payload as? ByteArray ?: return
                // The forward runs before the header check, so every byte payload reaches the
                // channel whether or not it matches; the !! throws if aeroProManager is null.
                device.app.aeroProManager!!.channel.invokeMethod(
                    "reportCustomResponse",
                    data,
                    null
                )
                // 9-byte status notification; byte 6 selects the reported value, byte 8 carries it
                if (data.size == 9 &&
                    data[0].toInt() == 5 && data[1].toInt() == 91 &&
                    data[2].toInt() == 5 && data[3].toInt() == 0 &&
                    data[4].toInt() == 18 && data[5].toInt() == 32 &&
                    data[7].toInt() == 0
                ) {
                    // toInt keeps the byte's sign, so the cases compare against negative values;
                    // any other selector is only forwarded.
                    when (data[6].toInt()) {
                        -78 -> {
                            // Byte 8 is used as an ordinal; a negative or past-the-end index gives
                            // null, which leaves the color unchanged and sends no notification.
                            val color = Aero2Device.HeadsetColor.values().getOrNull(data[8].toInt())
                            if (color != null) {
                                device.color = color
                                device.notifyStateChanged(Aero2Device.StateChange.MODEL_CHANGED)
                            }
                        }
                        -46 -> {
                            val b = data[8]
                            device.batteryLevels[Aero2Device.ChannelSide.BOX] = b.toInt()
                            // The signed byte decides both values: 80 stores level 80 and
                            // connected true, while -1 stores -1 and false; the notification is
                            // sent in either case.
                            device.batteryConnected[Aero2Device.ChannelSide.BOX] = b >= 0
                            device.notifyStateChanged(Aero2Device.StateChange.BATTERY_LEVEL_CHANGED)
                        }
                    }
                }
            }
            // Unknown notifications are only forwarded and never update device state.
            id == LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE -> {
                val data = payload as? ByteArray ?: return
                device.app.aeroProManager!!.channel.invokeMethod(
                    "reportCustomResponse",
                    data,
                    null
                )
            }
        }
    }
}
