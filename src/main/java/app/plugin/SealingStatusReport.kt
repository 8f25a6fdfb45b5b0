/*
 * Reports the earbud sealing result of SEALING_STATUS messages to the Flutter side; messages with
 * any other ID, or a null message, are ignored.
 */
package app.plugin

import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.message.LorvevelSealingInfo
import com.lorvevel.sdk.api.utils.LorvevelMessageID
import com.lorvevel.sdk.api.utils.LorvevelStatusCode

class SealingStatusReport(
    private val msg: LorvevelBaseMsg?,
    private val status: LorvevelStatusCode,
    private val device: VocaDevice
) {

    fun report() {
        if (msg == null || msg.msgID != LorvevelMessageID.SEALING_STATUS) return

        val content = msg.msgContent
        // Each side reports true only when its sealing value is 0. A failed status, or content of
        // another type, falls through to a false, false, false report.
        if (status == LorvevelStatusCode.STATUS_SUCCESS && content is LorvevelSealingInfo) {
            val left = content.leftSealing == 0
            val right = content.rightSealing == 0
            device.app.vocaManager!!.reportSealingStatus(true, left, right)
            return
        }

        device.app.vocaManager!!.reportSealingStatus(false, false, false)
    }
}
