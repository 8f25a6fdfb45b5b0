/*
 * Base for screens that stay bound to AeroService while they exist. onCreate binds with
 * auto-create. When the connection arrives, the activity stores the service, adds itself weakly to
 * the service's event hub and receives an AeroStateEvent. onDestroy takes it off the hub before
 * unbinding. The listener callbacks are empty defaults, and onConnected is final, so subclasses
 * can only override the other two.
 */
package com.dorrotia.controlapp.aero

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import app.callback.AeroStateEvent
import java.lang.ref.WeakReference

abstract class BaseActivity : app.tasks.BaseActivity(), AeroService.AeroListener {
	val connection: ServiceConnection = AeroServiceConnection()
	@JvmField var aeroService: AeroService? = null

	final override fun onConnected() {}

	override fun onDisconnected() {}

	override fun onStateChanged() {}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		bindService(Intent(this, AeroService::class.java), connection, Context.BIND_AUTO_CREATE)
	}

	override fun onDestroy() {
		super.onDestroy()
		// If the service never connected, aeroService is null and the hub removal is skipped; the
		// unbind still runs.
		aeroService?.eventHub?.remove(this)
		unbindService(connection)
	}

	private inner class AeroServiceConnection : ServiceConnection {
		override fun onServiceConnected(name: ComponentName, service: IBinder) {
			// This local is the activity, not the service; its aeroService field receives the
			// binder's service.
			val aeroService = this@BaseActivity
			aeroService.aeroService = (service as AeroService.LocalBinder).service
			// Listeners are held weakly so the service never keeps an activity alive
			aeroService.aeroService!!.eventHub.references.add(WeakReference(this@BaseActivity))
			// Told to this activity alone: the screens bound before it were told when they bound.
			AeroStateEvent(15).deliver(this@BaseActivity)
		}

		override fun onServiceDisconnected(name: ComponentName) {
			// Only the reference is cleared; the weak hub entry stays until onDestroy or until the
			// activity is collected.
			aeroService = null
		}
	}
}
