/*
 * Keeps the current Bluetooth GATT session and an event hub for screens that bind to it, and
 * follows the Bluetooth adapter's state. onBind copies the session from the App object and returns
 * a LocalBinder that hands clients the service itself. onCreate registers the adapter-state
 * receiver, and onDestroy closes the GATT connection and unregisters it. When Bluetooth turns off,
 * the session reference is cleared and an event goes out on the hub; when it comes on, a different
 * event goes out.
 */
package com.dorrotia.controlapp.aero

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.IBinder
import app.callback.AeroStateEvent
import app.callback.LayoutOffsetGetter
import bluetooth.BudConnection
import com.dorrotia.controlapp.App
import events.AeroEventHub

class AeroService : Service() {
	companion object {
		const val DEFAULT_VALUE = 0
	}

	val eventHub = AeroEventHub()
	val binder = LocalBinder()
	@JvmField var gattSession: BudConnection? = null
	val stateReceiver: BroadcastReceiver = StateChangeReceiver()

	override fun onBind(intent: Intent?): IBinder {
		// If the App holds no device, the early return skips the assignment, so gattSession keeps
		// whatever it held before; in both cases the same binder is returned.
		gattSession =
			(application as App).aeroDevice
				?: return binder
		return binder
	}

	override fun onCreate() {
		super.onCreate()
		registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
	}

	override fun onDestroy() {
		super.onDestroy()
		gattSession?.gatt?.close()
		// This pairs with the registration in onCreate; unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(stateReceiver)
	}

	inner class LocalBinder : Binder() {
		val service
			get() = this@AeroService
	}

	private inner class StateChangeReceiver : BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			if (intent == null || intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
			// A missing extra reads as Int.MIN_VALUE, which matches no branch, so nothing is
			// dispatched; STATE_TURNING_ON is ignored as well.
			when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)) {
				BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF -> {
					// Bluetooth is going away: forget the current GATT session
					gattSession = null
					eventHub.dispatch(LayoutOffsetGetter(14))
				}
				BluetoothAdapter.STATE_ON -> {
					eventHub.dispatch(AeroStateEvent(16))
				}
			}
		}
	}

	interface AeroListener {
		fun onConnected()

		fun onDisconnected()

		fun onStateChanged()
	}
}
