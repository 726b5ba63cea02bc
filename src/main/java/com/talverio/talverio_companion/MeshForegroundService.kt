/*
 * Runs as a started, non-bindable Android foreground service that keeps an ongoing low-priority
 * notification and a partial wake lock for as long as it lives. onCreate registers a notification
 * channel on Android O and later. onStartCommand builds the notification, promotes the service
 * with retries and takes the wake lock once, and onDestroy releases the lock. The service returns
 * START_STICKY, so the system may restart it after killing it.
 */
package com.talverio.talverio_companion

import advertising.AdvertisingSetHelper
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import app.sydevan.bluetooth.BluetoothHelper
import compat.ForegroundCompat

class MeshForegroundService : Service() {

    companion object {
        const val INITIAL_RETRY = 0

    }

    /**
     * Held from the first onStartCommand until onDestroy. Null means no lock is held, which keeps
     * repeated start commands from acquiring a second lock.
     */
    @JvmField
    var wakeLock: PowerManager.WakeLock? = null

    /**
     * Retries on SecurityException with delays of 250, 500, 750 and 1000 ms after attempts 0 to 3,
     * so there are at most five tries. If attempt 4 also fails, the service stops itself.
     */
    fun startForegroundWithRetry(notification: Notification, attempt: Int) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundCompat.startForeground(this, notification)
            } else {
                startForeground(9001, notification)
            }
            if (attempt > INITIAL_RETRY)
                Log.i("MeshFgService", "Foreground service promoted on retry #$attempt")
        } catch (e: SecurityException) {
            if (attempt < 4) {
                val delay = (attempt + 1) * 250L
                Log.w("MeshFgService", "startForeground denied (attempt ${attempt + 1}): ${e.message} — retrying in ${delay}ms")
                // Retries are posted to the main looper, so they run after onStartCommand has
                // returned and the wake lock has been taken.
                Handler(Looper.getMainLooper())
                    .postDelayed({ startForegroundWithRetry(notification, attempt + 1) }, delay)
            } else {
                Log.e("MeshFgService", "startForeground denied after ${attempt + 1} attempts: ${e.message} — stopping service")
                stopSelf()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set up notification channel if needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BluetoothHelper.noOp()
            val ch = AdvertisingSetHelper.buildChannel()
            AdvertisingSetHelper.applyDefaults(ch)
            AdvertisingSetHelper.applyVisibility(ch)
            // The channel built by AdvertisingSetHelper is registered here, before any
            // onStartCommand posts a notification.
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(ch)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The lock is released only if it is still held, because releasing an unheld wake lock
        // throws.
        wakeLock?.let { if (it.isHeld) { it.release(); Log.i("MeshFgService", "Wake lock released") } }
        wakeLock = null
        Log.i("MeshFgService", "Foreground service stopped")
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("MeshFgService", "Foreground service started")
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. Tapping the
        // notification opens the app's launch activity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, "mesh_ble_channel")
            .setContentTitle("SydeVan").setContentText("AirLink mesh active")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).setOngoing(true)
            .setContentIntent(pendingIntent).setPriority(NotificationCompat.PRIORITY_LOW).setCategory(NotificationCompat.CATEGORY_SERVICE).build()
        startForegroundWithRetry(notification, INITIAL_RETRY)

        // Acquire partial wake lock to keep CPU running for BLE mesh
        if (wakeLock == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SydeVan:BLEMesh").also {
                // The lock is acquired without a timeout, so it stays held until onDestroy
                // releases it, including when the retries end in stopSelf.
                it.acquire()
            }
            Log.i("MeshFgService", "Wake lock acquired")
        }

        // Asks the system to recreate the service after it is killed. The restart may carry a null
        // intent, which this method never reads.
        return START_STICKY
    }
}
