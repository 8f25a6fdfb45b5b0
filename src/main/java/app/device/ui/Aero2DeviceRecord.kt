/*
 * Wraps an Aero2Device as a selectable list item and registers itself as a listener on that device
 * during construction. Incoming device events are routed to two optional callbacks. Model and
 * firmware events also trigger an attempt to register the device with a backend service. The class
 * maps the device's integer state and battery values to text, icons and active flags. State 2
 * counts as connected throughout.
 */
package app.device.ui

import android.content.Context
import android.graphics.drawable.Drawable
import app.aero2.Aero2Device
import app.device.control.LorvevelSdkManager
import app.devices.DeviceStore
import app.file.AppUtils
import app.function.NoArgFunction
import app.model.DeviceRegisterRequest
import app.model2.UserProfile
import devicelist.BaseItem
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.SelectBudActivity
import com.dorrotia.controlapp.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class Aero2DeviceRecord(@JvmField val device: Aero2Device, activity: SelectBudActivity): BaseItem() ,
    Aero2Device.StateListener,
    CoroutineScope {

    val context: Context
    @JvmField var pendingUpdate = false
    /**
     * Called on every STATE_CHANGED event; batteryCallback is called on battery-level and model
     * changes.
     */
    @JvmField var stateCallback: NoArgFunction<*>? = null
    @JvmField var batteryCallback: NoArgFunction<*>? = null
    /**
     * MainScope defaults to the main dispatcher; the one launch in trySaveDeviceConfig overrides
     * it with Dispatchers.IO.
     */
    private val scope = MainScope()

    init {
        context = activity

        device.listeners.add(this)
    }

    override fun onStateChanged(event: Aero2Device.StateChange) {
        when(event) {
            Aero2Device.StateChange.STATE_CHANGED -> {
                // Battery levels are only re-read when the new state is connected, so the callback
                // below may still see the old levels.
                if (device.state == 2) {
                    device.readBatteryLevels()
                }
                stateCallback?.invoke()
            }
            Aero2Device.StateChange.BATTERY_LEVEL_CHANGED -> {
                batteryCallback?.invoke()
            }
            // A model change can set the color that trySaveDeviceConfig needs, so a save is tried
            // here as well as on firmware changes.
            Aero2Device.StateChange.MODEL_CHANGED -> {
                trySaveDeviceConfig()
                batteryCallback?.invoke()
            }
            Aero2Device.StateChange.FIRMWARE_VERSION_CHANGED -> {
                trySaveDeviceConfig()
            }
            else -> {}
        }
    }

    override fun disconnect() {
        val connector = LorvevelSdkManager.instance.connector
        // The connector's pendingDisconnect flag is cleared before it disconnects. The local state
        // is then set to 0, which getConnectionStateText shows as disconnected.
        connector.pendingDisconnect = false
        connector.disconnect()
        device.state = 0
    }

    override fun getAddress(): String {
        return device.address
    }

    override fun isConnected(): Boolean {
        return device.state == 2
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Checks the thresholds from high to low. For example, 70 gives the 4_3 icon. A value of 20
     * gives the red icon only if lowBattery is true; otherwise iconRes stays null. A null level
     * also leaves iconRes null.
     */
    fun getPartIcon(part: Aero2Device.ChannelSide, batteryLevel: Int?, lowBattery: Boolean): Drawable? {
        var iconRes: Int? = null
        if (batteryLevel != null) {
            if (batteryLevel >= 80) {
                iconRes = R.drawable.ic_battery_4_4
            } else if (batteryLevel >= 65) {
                iconRes = R.drawable.ic_battery_4_3
            } else if (batteryLevel >= 35) {
                iconRes = R.drawable.ic_battery_4_2
            } else if (lowBattery) {
                iconRes = R.drawable.ic_battery_4_1_red
            }
        }
        return AppUtils.getDrawableOrNull(context, iconRes)
    }

    fun formatBatteryLevel(batteryLevel: Int?): String? {
        // A null level gives null rather than an empty string; for example, 42 gives "42%".
        return batteryLevel?.let { "${it}%" }
    }

    fun getPartBattery(part: Aero2Device.ChannelSide): Int? {
        return device.batteryLevels[part]
    }

    fun getConnectionStateText(): String? {
        // Only codes 0 to 3 have a label; any other code, such as 4, gives null.
        return when (device.state) {
            0 -> device.app.resources.getString(R.string.disconnected)
            1 -> device.app.resources.getString(R.string.connecting)
            2 -> device.app.resources.getString(R.string.connected)
            3 -> device.app.resources.getString(R.string.error)
            else -> null
        }
    }

    fun isPartActive(part: Aero2Device.ChannelSide): Boolean {
        // A part is never active while the device is not connected. A part with no entry in
        // batteryConnected also counts as inactive.
        return if (device.state == 2) {
            device.batteryConnected[part] == true
        } else {
            false
        }
    }

    fun getPartStateIcon(part: Aero2Device.ChannelSide): Drawable? {
        // 색상별 BOX/LEFT/RIGHT 타일 아이콘
        val iconRes: Int = when (device.color) {
            Aero2Device.HeadsetColor.BLACK -> when (part) {
                Aero2Device.ChannelSide.BOX -> 2131165318
                Aero2Device.ChannelSide.LEFT -> 2131165319
                Aero2Device.ChannelSide.RIGHT -> 2131165320
            }
            Aero2Device.HeadsetColor.WHITE -> when (part) {
                Aero2Device.ChannelSide.BOX -> 2131165324
                Aero2Device.ChannelSide.LEFT -> 2131165325
                Aero2Device.ChannelSide.RIGHT -> 2131165326
            }
            // A device with no known color uses a third icon set instead of falling back to black
            // or white.
            null -> when (part) {
                Aero2Device.ChannelSide.BOX -> 2131165321
                Aero2Device.ChannelSide.LEFT -> 2131165322
                Aero2Device.ChannelSide.RIGHT -> 2131165323
            }
        }
        return AppUtils.getDrawableOrNull(context, iconRes)
    }

    fun trySaveDeviceConfig() {
        // No request is sent until both the firmware version and the color are known; each missing
        // value returns early.
        val firmwareVersion = device.getFirmwareVersion
            ?: return
        val color = device.color
            ?: return
        var user: UserProfile? = null
        try {
            // Mode 0 is Context.MODE_PRIVATE. A missing "user" entry gives null, which Gson turns
            // into a null profile.
            val userJson = context.getSharedPreferences("data", 0).getString("user", null)
            user = Gson().fromJson(userJson, UserProfile::class.java)
        } catch (e: JsonSyntaxException) {
            // Malformed stored profile: fall back to the device address
        }
        // The device address stands in for the email when there is no stored profile, the JSON is
        // malformed, or the email is null.
        val user2 = user?.email ?: device.address
        val request = DeviceRegisterRequest(
            user2,
            AppUtils.getCountryCode(context),
            color.dbName,
            device.address,
            DeviceRegisterRequest.FirmwareVersion().apply {
                // Both sides are given the same single firmware version read from the device.
                left = firmwareVersion
                right = firmwareVersion
            })
        // The request runs on the IO dispatcher within this record's scope, and its result is not
        // used.
        launch(Dispatchers.IO) {
            ApiClient(DeviceStore(context)).getProductInfo(request)
        }
    }
}
