/*
 * Forwards a custom report to Flutter and, when the payload matches one fixed 9-byte frame,
 * updates the session's colour or box state from it. Byte 6 of the frame picks which field is
 * updated, and byte 8 carries the value.
 */
package app.forge2

class ReportCustomTask(private val device: LorvevelDeviceSession, private val enabled: Boolean, private val value: Int, private val payload: ByteArray?) {

    fun run() {

        val bridgeChannel = device.bridge.channel

        // Flutter gets every report, raw payload included, before any parsing, so frames that do
        // not match are still delivered.
        bridgeChannel.invokeMethod(
            "reportCustomResponse",
            ForgePlugin.buildResultMap(enabled, value, payload),
            null
        )

        // 9-byte vendor notification; byte 6 selects what byte 8 carries
        payload?.let {
            // The size must be exactly 9, and bytes 0–5 and byte 7 must equal these constants; any
            // mismatch skips the session update.
            if (it.size == 9 &&
                it[0] == 0x05.toByte() &&
                it[1] == 0x5B.toByte() &&
                it[2] == 0x05.toByte() &&
                it[3] == 0x00.toByte() &&
                it[4] == 0x12.toByte() &&
                it[5] == 0x20.toByte() &&
                it[7] == 0x00.toByte()
            ) {
                when (it[6]) {
                    0xB2.toByte() -> {
                        // Byte 8 is used as an ordinal into DeviceColor, so 0x01 picks the second
                        // entry.
                        device.color = LorvevelDeviceSession.DeviceColor.entries[it[8].toInt()]
                        device.notifyListeners(LorvevelDeviceSession.DeviceEvent.MODEL_CHANGED)
                    }

                    0xD2.toByte() -> {
                        // Kotlin bytes are signed, so 0x80 through 0xFF are stored as negatives;
                        // for example, 0x80 becomes -128.
                        device.responseCache[LorvevelDeviceSession.DevicePart.BOX] = it[8].toInt()
                        // This is true for 0x00 through 0x7F and false for the signed-negative
                        // bytes 0x80 through 0xFF.
                        device.pendingRequests[LorvevelDeviceSession.DevicePart.BOX] =
                            it[8] >= 0x00
                        device.notifyListeners(LorvevelDeviceSession.DeviceEvent.BATTERY_LEVEL_CHANGED)
                    }

                    else -> {
                        // do nothing
                    }
                }
            }
        }

    }

}
