/*
 * Handles a dialog button press by running one of seven branches chosen by type. Branches 2 and 3
 * launch permission requests with the payload. The others read a name from an EditText, trim it
 * and ignore it when blank. Branch 0 sends the name to the device as a length-prefixed packet. The
 * rest save the name in DeviceStore under the device address and show it in the holder's name
 * view. Branches 1, 5 and the fallback also report it as "reportDisplayName" over a plugin
 * channel. The secondary constructor fixes type 5 for a DeviceCardHolder.
 */
package app.bud.control

import android.content.DialogInterface
import android.widget.EditText
import animation.EarphoneHolder
import app.devices.DeviceStore
import app.file.AppUtils
import app.layout.DeviceCardHolder
import bluetooth2.BluetoothController
import java.nio.charset.StandardCharsets

/**
 * Click listener shared by several dialogs: [type] picks the action, [owner] is the
 * object that opened the dialog and [payload] is the dialog's input.
 */
class DialogClickListener(
    private val owner: Any,
    private val type: Int,
    private val payload: Any
) : DialogInterface.OnClickListener {

    /**
     * The arguments are reordered here: the card becomes the owner and the EditText becomes the
     * payload.
     */
    constructor(nameEdit: EditText, card: DeviceCardHolder) : this(card, 5, nameEdit)

    /**
     * Neither the dialog nor the pressed button index is read; only type decides what happens.
     */
    override fun onClick(dialog: DialogInterface?, w: Int) {
        when (type) {
            0 -> {
                val executor = owner as EarphoneViewHolder
                val editText = payload as EditText
                // The predicate strips spaces and ASCII control characters from both ends, the
                // same as Java's String.trim.
                var r = editText.text.toString().trim { it <= ' ' }
                if (r.isEmpty()) return
                val device = executor.device.device
                // The name may take at most 30 UTF-8 bytes; drop trailing characters until it fits
                while (true) {
                    val bytes = r.toByteArray(StandardCharsets.UTF_8)
                    if (bytes.size <= 30) {
                        device.name = String(bytes, StandardCharsets.UTF_8)
                        // The packet is byte 0 = -128, byte 1 = 2, byte 2 = the name's byte
                        // length, then the name bytes; a 5-byte name gives an 8-byte packet.
                        val packet = ByteArray(bytes.size + 3)
                        packet[0] = (-128).toByte()
                        packet[1] = 2
                        packet[2] = bytes.size.toByte()
                        System.arraycopy(bytes, 0, packet, 3, bytes.size)
                        device.enqueueWrite(packet)
                        // This write is queued after the name packet, so the device receives the
                        // two in that order.
                        device.enqueueWrite(AppUtils.intsToBytes(0, 2, 0))
                        return
                    }
                    // Example: 31 ASCII characters make 31 bytes, so one character is dropped to
                    // reach 30. Sixteen two-byte characters make 32 bytes, so two are dropped,
                    // leaving 30.
                    r = r.substring(0, r.length - 1)
                }
            }
            1 -> {
                val holder = owner as app.device.ui.EarphoneViewHolder
                val editText = payload as EditText
                val r = editText.text.toString().trim { it <= ' ' }
                if (r.isEmpty()) return
                // Persist name to device store
                val m = holder.model
                val d = m.device
                // Typing exactly "AERO PRO" passes null to setDeviceName instead of the text,
                // while the channel and the label still receive "AERO PRO".
                val storedName = if (r == "AERO PRO") null else r
                val app = d.app
                DeviceStore(app).setDeviceName(d.address, storedName)
                // Notify Flutter side
                val plugin = app.aeroProManager!!
                plugin.channel.invokeMethod("reportDisplayName", r, null)
                // Update UI
                holder.nameTextView.text = r
            }
            2 -> {
                val reporter = owner as BluetoothController
                val text = payload as String
                // Here the payload is a single permission string.
                reporter.locationPermissionLauncher.launch(text)
            }
            3 -> {
                val reporter = owner as BluetoothController
                val permissions = payload as Array<*>
                @Suppress("UNCHECKED_CAST")
                reporter.bluetoothPermissionLauncher.launch(permissions as Array<String>)
            }
            4 -> {
                val holder = owner as app.earphone.ui.EarphoneViewHolder
                val editText = payload as EditText
                val r = editText.text.toString().trim { it <= ' ' }
                if (r.isEmpty()) return
                // This branch saves and shows the name but reports nothing over a channel.
                val d = holder.model.equalizer
                DeviceStore(d.appContext).setDeviceName(d.address, r)
                holder.nameTextView.text = r
            }
            5 -> {
                val nameEdit = payload as EditText
                val holder = owner as DeviceCardHolder
                val r = nameEdit.text.toString().trim { it <= ' ' }
                if (r.isEmpty()) return
                val m = holder.device!!
                val d = m.device
                // As in branch 1, the exact text "TREK" is stored as null.
                val storedName = if (r == "TREK") null else r
                val app = d.app
                DeviceStore(app).setDeviceName(d.address, storedName)
                // A null trekManager throws here, after the name is stored.
                val plugin = app.trekManager!!
                plugin.channel.invokeMethod("reportDisplayName", r, null)
                holder.nameTextView.text = r
            }
            else -> {
                // Any type other than 0–5 lands here, so the owner must then be an EarphoneHolder or
                // the cast throws.
                val holder = owner as EarphoneHolder
                val editText = payload as EditText
                val r = editText.text.toString().trim { it <= ' ' }
                if (r.isEmpty()) return
                val m = holder.state
                val d = m.device
                val app = d.app
                // Unlike branches 1 and 5, no name is mapped to null here, so the trimmed text is
                // always stored.
                DeviceStore(app).setDeviceName(d.address, r)
                app.vocaManager!!.channel.invokeMethod("reportDisplayName", r, null)
                holder.nameTextView.text = r
            }
        }
    }
}
