/*
 * Runs the run-in playback held in the App's deviceEventHub.runInState as a started foreground
 * service. Each start command puts the service in the foreground with a notification, once,
 * guarded by running. Then, if the run-in is idle, it takes audio focus, seeds and saves the
 * progress, schedules the first tick, starts playback and reports "play". onDestroy reverses these
 * steps and reports "pause". Binding is refused, so the service can only be started, through
 * RunInServiceStarter.
 */
package com.dorrotia.controlapp.audio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.file.AppUtils
import com.dorrotia.controlapp.App
import com.dorrotia.controlapp.R

class RunInService : Service() {
	lateinit var notificationManager: NotificationManager
	var running = false

	override fun onBind(intent: Intent?): IBinder? {
		// Binding throws, so clients must start the service rather than bind to it.
		throw UnsupportedOperationException()
	}

	override fun onCreate() {
		super.onCreate()
		notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
	}

	override fun onDestroy() {
		super.onDestroy()
		running = false
		(application as App).deviceEventHub?.runInState?.also { runInState ->
			if (runInState.running) {
				AppUtils.abandonAudioFocus(runInState.context)
				// Stop the pending progress tick
				val pendingTick = runInState.pendingTick
				if (pendingTick != null) {
					// removeCallbacks matches by Runnable identity, which is why onStartCommand
					// stores the posted tick in pendingTick.
					runInState.handler.removeCallbacks(pendingTick)
					runInState.pendingTick = null
				}
				runInState.stopPlayback()
				runInState.running = false
				runInState.onStatusChanged?.invoke()
				runInState.onAction?.invoke("pause")
			}
		}
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// The guard keeps repeated start commands from rebuilding the channel and notification;
		// running is reset only in onDestroy.
		if (!running) {
			val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
			val launchIntent = packageManager.getLaunchIntentForPackage(packageName) ?: Intent()
			val pendingIntent = PendingIntent.getActivity(this, DEFAULT_VALUE, launchIntent, pendingIntentFlags)
			// Notification channels exist only from API 26, and a NotificationCompat builder given
			// a channel id ignores it on older systems.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				val notificationChannel =
					NotificationChannel("1001", "Run In Service Channel", NotificationManager.IMPORTANCE_DEFAULT)
				notificationChannel.lockscreenVisibility = DEFAULT_VALUE
				notificationManager.createNotificationChannel(notificationChannel)
			}
			val notificationBuilder = NotificationCompat.Builder(this, "1001").apply {
				setContentTitle(getString(R.string.run_in_notification_title))
				setContentText(getString(R.string.run_in_notification_message))
				setSmallIcon(R.drawable.xr_logo_black)
				setContentIntent(pendingIntent)
			}
			// startForeground needs a non-zero id; this call also meets the deadline that
			// startForegroundService imposes on API 26 and later.
			startForeground(101, notificationBuilder.build())
			running = true
		}
		(application as App).deviceEventHub?.runInState?.also { runInState ->
			if (!runInState.running) {
				val context = runInState.context
				AppUtils.requestAudioFocus(context)
				// A fresh run-in lasts one hour
				if (runInState.progress == 0) {
					runInState.progress = 3600
					// apply() writes the preference asynchronously; the in-memory progress is
					// already set above.
					val editor = context.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
					editor.putInt("run_in_progress", 3600)
					editor.apply()
				}
				val tick = runInState.tick
				runInState.pendingTick = tick
				// The first tick runs one second after playback starts.
				runInState.handler.postDelayed(tick, 1000L)
				runInState.startPlayback()
				runInState.running = true
				runInState.onStatusChanged?.invoke()
				runInState.onAction?.invoke("play")
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed; the intent is
		// never read, so a null redelivery is harmless.
		return START_STICKY
	}

	object RunInServiceStarter {
		@JvmStatic
		fun start(context: Context) {
			val intent = Intent(context, RunInService::class.java)
			// On API 26 and later a background start must use startForegroundService, and
			// onStartCommand then calls startForeground.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				context.startService(intent)
			} else {
				context.startForegroundService(intent)
			}
		}
	}

	companion object {
		const val DEFAULT_VALUE = 0
	}
}
