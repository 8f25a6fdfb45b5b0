/*
 * Turns a successful custom-command response into a Flutter channel report and, when the payload
 * matches a fixed nine-byte header, into a box battery update on the device. report() drops
 * failed, null or other-ID messages and non-byte payloads. Every payload that passes reaches the
 * channel, even when it is not a battery indication. Only the battery path changes device state
 * and broadcasts an event.
 */
package app.plugin

import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.utils.LorvevelMessageID
import com.lorvevel.sdk.api.utils.LorvevelStatusCode

class CustomResponseReport(
    private val msg: LorvevelBaseMsg?,
    private val status: LorvevelStatusCode,
    private val device: VocaDevice
) {

    fun report() {
        if (status != LorvevelStatusCode.STATUS_SUCCESS) return
        if (msg == null) return
        if (msg.msgID != LorvevelMessageID.SEND_CUSTOM_CMD) return

        val payload = msg.msgContent as? ByteArray ?: run {
            return
        }

        device.app.vocaManager!!.channel.invokeMethod("reportCustomResponse", payload, null)

        // A nine-byte response with this header carries the box battery level in its last byte
        if (payload.size != 9) {
            return
        }

        val isBattInfoIndication = payload[0] == 0x05.toByte()
            && payload[1] == 0x5B.toByte()
            && payload[2] == 0x05.toByte()
            && payload[3] == 0x00.toByte()
            && payload[4] == 0x12.toByte()
            && payload[5] == 0x20.toByte()
            && payload[6] == 0xD2.toByte()
            && payload[7] == 0x00.toByte()

        if (!isBattInfoIndication) {
            return
        }

        // The byte is signed, so the level falls in -128 to 127; a last byte of 0xFF gives -1,
        // which marks the box disconnected.
        val level = payload[8].toInt()
        device.batteryLevels[VocaDevice.EarbudSide.BOX] = level
        device.connected[VocaDevice.EarbudSide.BOX] = level >= 0
        device.broadcastEvent(VocaDevice.VocaEvent.BATTERY_LEVEL_CHANGED)

    }
}
