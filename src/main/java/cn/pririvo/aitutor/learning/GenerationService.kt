/*
 * Runs as a data-sync foreground service with a low-importance ongoing notification and a partial
 * wake lock, and hands itself to the app's GenerationKeepAlive, which ends it through
 * finishProtection. Repeated start commands post the notification again, but the wake lock is
 * taken and the keep-alive told only once per service instance.
 */
package cn.pririvo.aitutor.learning

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import cn.pririvo.aitutor.TutorApplication

/**
 * Foreground service that keeps the process and the CPU awake while a teaching turn runs.
 * GenerationKeepAlive starts it for the first protected turn and finishes it after the last one.
 */
class GenerationService : Service() {
    private var keepAlive: GenerationKeepAlive? = null
    private var wakeLock: PowerManager.WakeLock? = null

    internal val wakeLockHeld: Boolean
        get() = wakeLock?.isHeld == true

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val graph = (application as TutorApplication).graph
        val manager = NotificationManagerCompat.from(this)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, graph.uiCopy.get("notify.generation.channel"), NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(applicationInfo.icon)
            .setContentText(graph.uiCopy.get("notify.generation.body"))
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        if (wakeLock == null) {
            // The lock is timed, so it lapses after WAKE_LOCK_MILLIS even if finishProtection
            // never runs.
            wakeLock = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aitutor:generation")
                .apply { acquire(WAKE_LOCK_MILLIS) }
        }
        if (keepAlive == null) {
            // Kept so that onTimeout and onDestroy report to the same keep-alive this service
            // registered with.
            keepAlive = graph.generation
            graph.generation.started(this)
        }
        // Not sticky: if the process is killed, the system does not restart the service by itself.
        return START_NOT_STICKY
    }

    internal fun finishProtection() {
        // Releasing a lock that is no longer held, for example after its timeout, throws, hence
        // the isHeld check; onDestroy repeats it for the same reason.
        wakeLock?.takeIf { it.isHeld }?.release()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        // stopSelf leads to onDestroy, which tells the keep-alive the service is detached.
        stopSelf()
    }

    // The system ends a data-sync service that ran too long; the turns it protected are cancelled.
    override fun onTimeout(startId: Int, fgsType: Int) {
        keepAlive?.interrupted(this)
        finishProtection()
    }

    override fun onDestroy() {
        keepAlive?.detached(this)
        wakeLock?.takeIf { it.isHeld }?.release()
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL_ID = "generation"
        const val NOTIFICATION_ID = 2
        /**
         * 10 * 60 * 1000 ms is ten minutes.
         */
        const val WAKE_LOCK_MILLIS = 10 * 60 * 1000L
    }
}
