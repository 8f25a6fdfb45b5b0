/*
 * Runs one of thirteen unrelated delayed jobs, chosen by an integer code and applied to a data
 * object that the chosen branch casts to the type it expects. A code whose data has the wrong type
 * throws ClassCastException, and a code outside 0 to 12 does nothing. Codes 0 and 8 repost a fresh
 * DelayedAction with the same code, which makes a repeating loop on a handler. Code 1 flips the
 * scanner between two modes and posts the scanner's stopTask after each switch. Code 4 counts a
 * holder down once per second and saves each new count.
 */
package app.rennorio.internal

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.IntentFilter
import android.view.View
import bluetooth2.DeviceScanner
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.audio.SoundMeter
import com.dorrotia.controlapp.rennorio.NoiseActivity
import com.dorrotia.controlapp.forge.ForgeRunInActivity
import com.dorrotia.controlapp.forge.ForgeRunInHolder
import app.device.control.LorvevelSdkManager
import animation.DelayedHide
import app.earphone.ui.EarphoneViewHolder
import app.device.ui2.DeviceCardHolder
import app.trek.FirmwarePlugin
import app.trek.TrekDevice
import app.plugin.VocaDevice
import app.plugin.VocaPlugin
import animation.EarphoneHolder
import listeners.QrShareDialog
import tasks.Scheduled
import ui.dialogs.LeftMenuView

/**
 * actionType picks the branch, and data must be the object that branch casts to.
 */
class DelayedAction(val actionType: Int, val data: Any) : Runnable {

    override fun run() {
        if (actionType == 0) {
            val activity = data as NoiseActivity
            // The meter reads dBFS; shifted by 105 dB, as in SoundMeterTask's noise check.
            activity.volumeView.setVolume(Math.round(SoundMeter.getVolume() + 105f))
            // The text is taken back from the view with toInt, not from the rounded value above.
            activity.volumeTextView.text = activity.volumeView.getVolume().toInt().toString()
            // The loop reposts every 200 ms and keeps going until the callback is removed from
            // activity.handler.
            activity.handler.postDelayed(DelayedAction(0, activity), 200)
        } else if (actionType == 1) {
            // Alternates between classic discovery and BLE scanning
            val scanner = data as DeviceScanner
            val state = scanner.scanState
            val onScanStopCall = scanner.stopTask
            val handler = scanner.handler
            val callback = scanner.scanCallback
            val activity = scanner.context
            val receiver = scanner.receiver
            val adapter = scanner.adapter
            // Because the receiver is unregistered before cancelDiscovery, it does not get the
            // discovery-finished broadcast that cancelling causes.
            if (state == 1) {
                activity.unregisterReceiver(receiver)
                adapter.cancelDiscovery()
                // bluetoothLeScanner is null while Bluetooth is off, so the scan is skipped, yet
                // scanState still becomes 2.
                adapter.bluetoothLeScanner?.startScan(callback)
                scanner.scanState = 2
                // Both branches post the same stopTask after 3000 ms. Any scanState other than 1
                // or 2 posts nothing.
                handler.postDelayed(onScanStopCall, 3000)
            } else if (state == 2) {
                adapter.bluetoothLeScanner?.stopScan(callback)
                // The receiver is registered before startDiscovery, so it can get the
                // discovery-started broadcast.
                activity.registerReceiver(
                    receiver,
                    IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
                )
                activity.registerReceiver(
                    receiver,
                    IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                )
                activity.registerReceiver(
                    receiver,
                    IntentFilter(BluetoothDevice.ACTION_FOUND)
                )
                adapter.startDiscovery()
                scanner.scanState = 1
                handler.postDelayed(onScanStopCall, 3000)
            }
        } else if (actionType == 2) {
            val dialog = data as QrShareDialog
            // The bitmap is sized from the view's current width, which is 0 until the view has
            // been laid out.
            dialog.qrImageView.setImageBitmap(dialog.createQrBitmap(dialog.qrImageView.width))
        } else if (actionType == 3) {
            val activity = data as ForgeRunInActivity
            activity.rotateSwirl()
        } else if (actionType == 4) {
            val holder = data as ForgeRunInHolder
            // At 0 the tick does nothing at all, and onPaused is not called either.
            if (holder.remainingSeconds > 0) {
                holder.remainingSeconds -= 1
                // Mode 0 is MODE_PRIVATE, and apply() writes in the background. For example, a
                // count of 3 is saved as 2 under "run_in_progress".
                val preferences = holder.context.getSharedPreferences("data", 0)
                val editor = preferences.edit()
                val key = "run_in_progress"
                editor.putInt(key, holder.remainingSeconds)
                editor.apply()

                // Going from 1 to 0 removes any queued tick, pauses the sound and clears running.
                // Nothing is reposted, so the countdown stops.
                if (holder.remainingSeconds == 0) {
                    holder.pendingTick?.let {
                        holder.handler.removeCallbacks(it)
                        holder.pendingTick = null
                    }
                    holder.pauseSound()
                    holder.running = false
                } else {
                    // The posted tick is recorded first so that the zero branch can remove it
                    // later.
                    holder.pendingTick = holder.tickTask
                    holder.handler.postDelayed(holder.tickTask, 1000)
                    holder.updateSound()
                }
                // The callback runs after every decrement, whether the countdown goes on or ends.
                holder.onPaused?.invoke()
            }
        } else if (actionType == 5) {
            val holder = data as EarphoneViewHolder
            // These flags are reset before the click is simulated on the card's frame.
            holder.revealStarted = false
            holder.openedAfterConnect = true
            val anim = holder.mochiView
            // The animation is stopped and hidden only while it is running.
            if (anim.isAnimating) {
                anim.cancelAnimation()
                anim.visibility = View.INVISIBLE
            }
            // callOnClick calls the frame's click listener directly, without the click sound.
            holder.frameImageView.callOnClick()
        } else if (actionType == 6) {
            val holder = data as DeviceCardHolder
            // The !! throws NullPointerException when the holder has no device.
            holder.device!!.device.connect()
        } else if (actionType == 7) {
            val plugin = data as FirmwarePlugin
            plugin.sendFirmwareUpdateStatus(
                TrekDevice.OtaStatus.FAILED
            )
        } else if (actionType == 8) {
            // Blinks the battery icon of a bud whose level is below 20
            val view = data as LeftMenuView
            // Each side is handled only when its flag is set and its level is from 0 to 19.
            // Negative levels are skipped.
            view.device?.let { device ->
                if (device.flags[0]) {
                    val value = device.batteryLevels[0]
                    if (value >= 0 && value < 20) {
                        // pending switches between the low-battery icon and resource 0, which
                        // leaves no image, so a level of 15 blinks.
                        view.leftBatteryImageView.setImageResource(
                            if (view.pending) R.drawable.ic_battery_020 else 0
                        )
                    }
                }
                if (device.flags[1]) {
                    val value = device.batteryLevels[1]
                    if (value >= 0 && value < 20) {
                        view.rightBatteryImageView.setImageResource(
                            if (view.pending) R.drawable.ic_battery_020 else 0
                        )
                    }
                }
            }
            // pending flips even when device is null, and the 500 ms repost makes a full blink
            // take 1 s.
            view.pending = !view.pending
            view.handler.postDelayed(DelayedAction(8, view), 500)
        } else if (actionType == 9) {
            val deviceManager = data as VocaDevice
            // The firmware is applied with the device's battery threshold.
            LorvevelSdkManager.instance.getFotaControl()
                .applyNewFirmware(deviceManager.batteryThreshold)
        } else if (actionType == 10) {
            val plugin = data as VocaPlugin
            plugin.reportFirmwareUpdateStatus(VocaDevice.OtaPhase.CANCELED)
        } else if (actionType == 11) {
            val holder = data as EarphoneHolder
            // This adds another 50 ms delay before DelayedHide runs with code 1.
            holder.handler.postDelayed(DelayedHide(holder, 1), 50)
        } else if (actionType == 12) {
            val task = data as Scheduled.Task
            task.execute()
        }
    }

}
