/*
 * Adapts a LorvevelDeviceSession into a device-list item for the list UI. At construction it
 * registers itself as a listener on the session. Session events lead to a battery query, calls to
 * the UI callbacks, or a post of the model and firmware version to the backend. The list UI calls
 * the other methods to get part icons, battery icons, percentage text and status text. Most of
 * these read the session's integer state, where 0 to 3 map to status strings. The backend post
 * runs on an IO coroutine in the MainScope this class delegates to.
 */
package app.device.ui2

import android.content.Context
import android.graphics.drawable.Drawable
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.SelectBudActivity
import com.dorrotia.controlapp.api.ApiClient
import app.devices.DeviceStore
import app.file.AppUtils
import app.forge2.LorvevelDeviceSession
import app.forge2.LorvevelDeviceSession.DeviceColor
import app.forge2.LorvevelDeviceSession.DeviceEvent
import app.forge2.LorvevelDeviceSession.DeviceEventListener
import app.forge2.LorvevelDeviceSession.DevicePart
import app.device.control.LorvevelSdkManager
import app.model.DeviceRegisterRequest
import app.model2.UserProfile
import devicelist.BaseItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Connection state, battery badges and part icons of a device in the device list. */
class BatteryPanel(
    val device: LorvevelDeviceSession,
    context: SelectBudActivity
) : BaseItem(), DeviceEventListener, CoroutineScope by MainScope() {

    /**
     * Holds the SelectBudActivity passed in, typed as a plain Context. It is used for drawables,
     * shared preferences and the country code.
     */
    val context: Context = context

    init {
        // Events can arrive as soon as the panel exists, possibly before the UI assigns
        // onConnectionChanged or onBatteryChanged. The ?.invoke calls then simply skip them.
        device.listeners.add(this)
    }

    override fun onStateChanged(event: DeviceEvent) {
        when (event) {
            DeviceEvent.STATE_CHANGED -> {
                // 2 = connected
                if (device.state == 2) {
                    // On every transition into the connected state, a battery request and a query
                    // command are both sent, so levels are refreshed after each reconnect.
                    LorvevelSdkManager.instance.deviceControl.getBatteryInfo(null)
                    device.sendQueryCommand()
                }
                // Runs for every state change, not only connection, so the UI also redraws on
                // disconnect, connecting and error.
                onConnectionChanged?.invoke()
            }
            DeviceEvent.FIRMWARE_VERSION_CHANGED -> {
                // saveDeviceConfig returns early unless both firmware version and color are known.
                // Whichever of this event and MODEL_CHANGED comes second is the one that actually
                // posts.
                saveDeviceConfig()
            }
            DeviceEvent.MODEL_CHANGED -> {
                saveDeviceConfig()
                // The model decides the icon set in partIcon, so the battery callback is reused to
                // redraw icons.
                onBatteryChanged?.invoke()
            }
            DeviceEvent.BATTERY_LEVEL_CHANGED -> {
                onBatteryChanged?.invoke()
            }
            else -> {}
        }
    }

    var refreshPending = false

    var onConnectionChanged: (() -> Unit)? = null

    var onBatteryChanged: (() -> Unit)? = null

    override fun disconnect() {
        with(LorvevelSdkManager.instance.connector) {
            // The pending-disconnect flag on the connector is cleared before disconnecting.
            pendingDisconnect = false
            disconnect()
        }
        // Sets the session state to 0 locally, so isConnected and getStatusText report
        // disconnected right away.
        device.updateState(0)
    }

    override fun getAddress(): String = device.address

    override fun isConnected(): Boolean = device.state == 2

    /** Icon for the given part of the device's model. */
    fun partIcon(part: DevicePart): Drawable? {
        // Drawable resource ids per model and part
        val resId: Int = when (device.color) {
            DeviceColor.BLACK -> when (part) {
                DevicePart.BOX -> 2131165327
                DevicePart.LEFT -> 2131165328
                DevicePart.RIGHT -> 2131165329
            }
            DeviceColor.WHITE -> when (part) {
                DevicePart.BOX -> 2131165333
                DevicePart.LEFT -> 2131165334
                DevicePart.RIGHT -> 2131165335
            }
            // Used while the session's color is still unknown, so a part icon is still returned.
            null -> when (part) {
                DevicePart.BOX -> 2131165330
                DevicePart.LEFT -> 2131165331
                DevicePart.RIGHT -> 2131165332
            }
        }

        return AppUtils.getDrawableOrNull(context, resId)
    }

    /** Whether the given bud should be enabled (connected and responsive). */
    fun isPartEnabled(part: DevicePart): Boolean =
        device.state == 2
                && device.pendingRequests[part] == true

    /** Obtain the current battery level of the given bud. */
    fun getLevel(part: DevicePart): Int? = device.responseCache[part]

    /** Formatted battery percentage. */
    fun formatLevel(level: Int?): String? {
        // For example 57 becomes "57%" and null stays null, so the caller can hide the label.
        return when (level) {
            null -> null
            else -> "$level%"
        }
    }

    /** Resolve a battery icon for the given bud. */
    fun batteryIcon(part: DevicePart, level: Int?, enabled: Boolean): Drawable? {
        // Worked cases: 85 gives 4_4, 70 gives 4_3, 40 gives 4_2. A level of 20 gives the red icon
        // only when enabled and null otherwise. A null level always yields null.
        val resId: Int? = if (level != null) when {
            level >= 80 -> R.drawable.ic_battery_4_4
            level >= 65 -> R.drawable.ic_battery_4_3
            level >= 35 -> R.drawable.ic_battery_4_2
            enabled -> R.drawable.ic_battery_4_1_red
            else -> null
        } else null

        // resId may be null here and is passed on unchanged.
        return AppUtils.getDrawableOrNull(context, resId)
    }

    /** User friendly connection status text. */
    fun getStatusText(): String? {
        // Any state outside 0 to 3 gives null rather than a string.
        return when (device.state) {
            0 ->
                device.app.resources.getString(R.string.disconnected)
            1 ->
                device.app.resources.getString(R.string.connecting)
            2 ->
                device.app.resources.getString(R.string.connected)
            3 ->
                device.app.resources.getString(R.string.error)
            else -> null
        }
    }

    /** Registers the device's model and firmware version with the backend. */
    fun saveDeviceConfig() {
        // Both values are needed for the request; without either, nothing is sent.
        val firmwareVersion = device.getFirmwareVersion() ?: return
        val deviceColor = device.color ?: return

        // Only malformed JSON is caught. A missing "user" entry passes null to Gson, which returns
        // null, so the user id then falls back to the address.
        val userProfile: UserProfile? = try {
            val sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE)
            val data = sharedPreferences.getString("user", null)
            Gson().fromJson(data, UserProfile::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }

        // With no stored profile or no email, the device address serves as the user id.
        val userUid = userProfile?.email ?: device.address
        val countryCode = AppUtils.getCountryCode(context)
        val modelName = deviceColor.dbName
        val address = device.address
        // A single firmware version is reported for both left and right.
        val firmwareVersionRequest = DeviceRegisterRequest.FirmwareVersion().apply {
            left = firmwareVersion
            right = firmwareVersion
        }
        val requestBody =
            DeviceRegisterRequest(userUid, countryCode, modelName, address, firmwareVersionRequest)

        // Runs off the main thread, and the response is discarded.
        launch(Dispatchers.IO) {
            ApiClient(DeviceStore(context)).getProductInfo(requestBody)
        }
    }
}
