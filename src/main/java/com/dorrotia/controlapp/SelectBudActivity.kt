/*
 * Shows a list of supported earphones for the user to pick from. onStart checks for updates, sets
 * up Bluetooth through BluetoothController and tries to start scanning; onStop stops whichever
 * scan is running. Bonded devices and BLE scan results both go through onFindDevice. It filters
 * them by name and device type, skips ones already listed, and adds one item of a model-specific
 * class to DeviceListAdapter. The adapter turns each item class into a view type, layout and
 * holder, and it gives every holder an action that disconnects the other connected items. On back
 * press every item is disconnected before the screen closes.
 */
package com.dorrotia.controlapp

import bluetooth.BudConnection
import app.aero2.Aero2Device
import app.device.ui.Aero2DeviceRecord
import app.device.ui.EarphoneViewHolder as Aero2ViewHolder
import app.bud.control.BudControlPresenter
import app.bud.control.EarphoneViewHolder
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.tasks.BaseActivity
import app.callback.MultiEventListener
import com.dorrotia.controlapp.forge.EqualizerController
import devicelist.BaseItem
import devicelist.BaseViewHolder
import app.listeners2.DialogCancelListener
import ui.dialogs.DebouncedTrigger
import app.forge2.LorvevelDeviceSession
import app.device.ui2.BatteryPanel
import app.device.ui2.DeviceCardHolder as ForgeProCardHolder
import app.earphone.ui.EarphoneModel
import app.earphone.ui.EarphoneViewHolder as ForgeViewHolder
import app.listeners.ClickDispatcher
import bluetooth2.BluetoothController
import bluetooth2.DeviceScanner
import bluetooth2.ProfileSession
import app.devices.DeviceStore
import app.trek.TrekDevice
import app.layout.DeviceCardHolder
import app.layout.DeviceStatusPresenter
import app.file.AppUtils
import app.plugin.VocaDevice
import app.bud.control.ActionRunnable
import animation.EarphoneHolder
import animation.EarphoneState

class SelectBudActivity : BaseActivity() {

    /**
     * Shared with every view holder. onResume posts onto its handler and onPause clears it.
     */
    val flasher = DebouncedTrigger()
    val bluetoothStateMonitor =
        BluetoothController(this, MultiEventListener(26, this))
    val handler = Handler(Looper.getMainLooper())
    lateinit var deviceListAdapter: DeviceListAdapter
    /**
     * A non-null scanner means a scan has been started. onStop resets it to null, so the next
     * startDeviceScan builds a new one.
     */
    var scanner: DeviceScanner? = null
    var bluetoothAdapter: BluetoothAdapter? = null
    var deviceFilter: ProfileSession? = null

    /**
     * Does nothing unless the adapter exists and is enabled, the profile session exists and is
     * ready, and no scanner is active. Bonded devices are reported first, and then a BLE scan
     * starts.
     */
    fun startDeviceScan() {
        val adapter = bluetoothAdapter ?: return
        if (!adapter.isEnabled) return

        if (scanner == null) {
            val session = deviceFilter ?: return
            if (!session.isReady()) return
            val deviceScanner = DeviceScanner(this, adapter, ::onFindDevice)
            scanner = deviceScanner
            val scanAdapter = deviceScanner.adapter
            // Bonded devices are passed with fromScan false, so the scan-only name filter in
            // onFindDevice does not drop them.
            for (bluetoothDevice in scanAdapter.bondedDevices) {
                var isConnected: Boolean? = null
                try {
                    // isConnected is looked up by reflection. If the lookup or call throws,
                    // isConnected stays null.
                    isConnected = bluetoothDevice.javaClass
                        .getMethod("isConnected")
                        .invoke(bluetoothDevice) as Boolean
                } catch (e: Exception) {
                    // connection state stays unknown
                }
                // Null counts as a match, so only bonded devices known to be disconnected are
                // skipped. Devices whose state could not be read are still listed.
                if (isConnected != false) {
                    deviceScanner.listener.onDeviceFound(bluetoothDevice, false)
                }
            }
            scanAdapter.bluetoothLeScanner?.startScan(deviceScanner.scanCallback)
            // State 2 tells onStop to stop the BLE scan rather than classic discovery.
            deviceScanner.scanState = 2
        }
    }

    private fun onFindDevice(device: BluetoothDevice, fromScan: Boolean) {
        val session = deviceFilter ?: return
        // Scan results pass only for the "XROUND_AERO" name, while bonded devices of every
        // supported model get through.
        if (fromScan && "XROUND_AERO" != device.name) return

        val name = device.name
        // A Forge model is accepted whatever its type, Aero is rejected when classic-only, and
        // Voca is rejected when LE-only. For example, a "XROUND VOCA" reporting type 2 is dropped.
        val isForge = name == "XROUND FORGE" || name == "XROUND FORGE NC"
        val isVoca = name == "XROUND VOCA" || name == "XROUND VOCA MAX"
        // device type 1 is classic only, 2 is LE only
        val isSupported = isForge ||
            ("XROUND_AERO" == name && device.type != 1) ||
            (isVoca && device.type != 2) ||
            name == "XROUND AERO PRO" || name == "XROUND TREK" || name == "XROUND FORGE PRO"
        if (!isSupported) return

        val budDeviceList = deviceListAdapter
        // For an LE Audio connection the session's peer address is matched as well, so a device
        // reached by either address is listed once.
        val leAudioConnected = session.isLeAudioConnected(device)
        val items = budDeviceList.items
        val alreadyListed = if (leAudioConnected) {
            val peerAddress = session.findPeerAddress(device)
            items.any { it.address == device.address || it.address == peerAddress }
        } else {
            items.any { it.address == device.address }
        }
        if (alreadyListed) return

        // The stored state for this address is reset to null before its list item is created.
        DeviceStore(this).setDeviceState(device.address, null)

        // Each branch appends one item and notifies an insert at the last index. With two items
        // already listed, the new item is inserted at position 2.
        when {
            "XROUND_AERO" == device.name -> {
                deviceListAdapter.items.add(
                    BudControlPresenter(
                        BudConnection(this, handler, device),
                        this
                    )
                )
                deviceListAdapter.notifyItemInserted(deviceListAdapter.items.size - 1)
            }
            device.name == "XROUND FORGE" || device.name == "XROUND FORGE NC" -> {
                // forgeConnection!! needs App.onCreate to have attached the Gaia handler group.
                val app = application as App
                deviceListAdapter.items.add(
                    EarphoneModel(
                        this,
                        EqualizerController(
                            this,
                            app.forgeConnection!!,
                            device
                        )
                    )
                )
                deviceListAdapter.notifyItemInserted(deviceListAdapter.items.size - 1)
            }
            device.name == "XROUND VOCA" || device.name == "XROUND VOCA MAX" -> {
                val vocaDevice = VocaDevice(
                    application as App,
                    device
                )
                deviceListAdapter.items.add(
                    EarphoneState(
                        vocaDevice,
                        this
                    )
                )
                deviceListAdapter.notifyItemInserted(deviceListAdapter.items.size - 1)
            }
            device.name == "XROUND AERO PRO" -> {
                val aero2Device = Aero2Device(
                    application as App,
                    device
                )
                deviceListAdapter.items.add(
                    Aero2DeviceRecord(
                        aero2Device,
                        this
                    )
                )
                deviceListAdapter.notifyItemInserted(deviceListAdapter.items.size - 1)
            }
            device.name == "XROUND TREK" -> {
                val trekDevice = TrekDevice(
                    application as App,
                    device
                )
                deviceListAdapter.items.add(
                    DeviceStatusPresenter(
                        trekDevice,
                        this
                    )
                )
                deviceListAdapter.notifyItemInserted(deviceListAdapter.items.size - 1)
            }
            device.name == "XROUND FORGE PRO" -> {
                // forgeProManager!! needs App.onCreate to have registered ForgePlugin.
                val app = application as App
                val lorvevelDeviceSession = LorvevelDeviceSession(
                    app,
                    app.forgeProManager!!,
                    session,
                    device
                )
                deviceListAdapter.items.add(
                    BatteryPanel(
                        lorvevelDeviceSession,
                        this
                    )
                )
                deviceListAdapter.notifyItemInserted(deviceListAdapter.items.size - 1)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_bud)

        findViewById<RecyclerView>(R.id.deviceListView).let {
            // Orientation 1 is LinearLayoutManager.VERTICAL, and the list is not reversed.
            it.layoutManager = LinearLayoutManager(this, 1, false)
            deviceListAdapter = DeviceListAdapter(flasher)
            it.adapter = deviceListAdapter
        }

        findViewById<View>(R.id.newDeviceButton)
            .setOnClickListener(ClickDispatcher(4, this))
    }

    override fun onPause() {
        super.onPause()
        // Cancels the flasher task that onResume posted, if it has not yet run.
        flasher.handler.removeCallbacksAndMessages(null)
    }

    override fun onBackPressed() {
        deviceListAdapter.items.forEach { it.disconnect() }
        // Every item is told to disconnect, and the normal back handling runs 700 ms later.
        Handler(Looper.getMainLooper()).postDelayed({ super.onBackPressed() }, 700)
    }

    override fun onResume() {
        super.onResume()
        // The flasher action runs 500 ms after resume unless onPause clears it first.
        flasher.handler.postDelayed({ ActionRunnable(7, flasher).run() }, 500)
        val app = application as? App ?: return
        // The flag is cleared before the dialog shows, so it appears once per setting.
        if (app.showNotTwsError) {
            app.showNotTwsError = false
            AlertDialog.Builder(this)
                .setMessage(R.string.error_message_not_tws)
                .setPositiveButton(R.string.ok, DialogCancelListener(0))
                .show()
        }
    }

    override fun onStart() {
        super.onStart()
        AppUtils.checkForUpdate(this)
        val monitor = bluetoothStateMonitor
        // "bluetooth" is the Context.BLUETOOTH_SERVICE name. With no manager or no adapter,
        // profiles are connected with null. Otherwise the adapter is stored and location
        // permission is requested.
        val manager = monitor.activity.getSystemService("bluetooth") as? BluetoothManager
        if (manager == null) {
            monitor.connectProfiles(null)
        } else {
            val adapter = manager.adapter
            if (adapter == null) {
                monitor.connectProfiles(null)
            } else {
                monitor.adapter = adapter
                monitor.requestLocationPermission()
            }
        }
        // Returns at once unless the adapter and a ready profile session are already in place.
        startDeviceScan()
    }

    override fun onStop() {
        super.onStop()

        scanner?.let {
            val scanState = it.scanState
            val adapter = it.adapter

            // State 1 means classic discovery with a registered receiver, and state 2 means a BLE
            // scan. Each is stopped in its own way.
            if (scanState == 1) {
                it.context.unregisterReceiver(it.receiver)
                adapter.cancelDiscovery()
            } else if (scanState == 2) {
                adapter.bluetoothLeScanner?.stopScan(it.scanCallback)
            }

            // Any pending stop task is removed so it cannot fire after the scanner is dropped.
            it.handler.removeCallbacks(it.stopTask)
            it.scanState = 0
            scanner = null
        }
    }

    class DeviceListAdapter(val flasher: DebouncedTrigger) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Holds one entry per listed device. onFindDevice appends to it and notifies the insert,
         * and the back press walks it to disconnect.
         */
        val items = ArrayList<BaseItem>()

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Any item not matched here, such as a BatteryPanel, gets type 5 and the Forge Pro card
         * layout.
         */
        override fun getItemViewType(position: Int): Int {
            return when (items[position]) {
                is BudControlPresenter -> 0
                is EarphoneModel -> 1
                is EarphoneState -> 2
                is Aero2DeviceRecord -> 3
                is DeviceStatusPresenter -> 4
                else -> 5
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> EarphoneViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_device_list_aero, parent, false),
                    flasher
                )
                1 -> ForgeViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_device_list_forge, parent, false),
                    flasher
                )
                2 -> EarphoneHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_device_list_voca, parent, false),
                    flasher
                )
                3 -> Aero2ViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_device_list_aero2, parent, false),
                    flasher
                )
                4 -> DeviceCardHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_device_list_trek, parent, false),
                    flasher
                )
                else -> ForgeProCardHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_device_list_forge2, parent, false),
                    flasher
                )
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Every holder made by onCreateViewHolder must be a BaseViewHolder, or this cast
            // throws.
            val baseViewHolder = holder as BaseViewHolder
            // The collapse action below compares items by identity, so only other items that
            // report connected are disconnected.
            val item = items[position]
            baseViewHolder.bind(item)
            // expanding one item collapses the others
            baseViewHolder.collapseAction = { items.forEach { if (it !== item && it.isConnected()) it.disconnect() } }
        }

        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            (holder as BaseViewHolder).onAttach()
        }

        override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
            (holder as BaseViewHolder).onDetach()
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            val baseViewHolder = holder as BaseViewHolder
            baseViewHolder.onRecycle()
            // Cleared so a recycled holder keeps no reference to its old item or to the list.
            baseViewHolder.collapseAction = null
        }
    }

    companion object {
        /**
         * Matches the scanState value of 0 that onStop resets a scanner to.
         */
        const val STATE_IDLE = 0
    }

    class StartScanAction(val activity: SelectBudActivity) : () -> Unit {
        override fun invoke() {
            activity.startDeviceScan()
        }
    }
}
