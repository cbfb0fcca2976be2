/*
 * The foreground service (type mediaProjection) that owns the screen capture while Auto Boss
 * runs. consent takes the result of the system's capture-consent screen (consentIntent) for a
 * SessionLifecycle attempt: a refusal or a stale attempt ends there; a grant starts this service,
 * which turns it into a MediaProjection and opens CaptureSessionState on its own capture thread.
 * events(true) tells the caller the capture is ready, events(false) that it failed or was lost.
 * hasCaptureResources holds from the grant until the service is destroyed.
 */
package com.calrorex.npcmonitortest

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat

class ScreenCaptureService : Service() {
    private class Grant(
        val lifecycle: SessionLifecycle, val id: Long, val resultCode: Int, val data: Intent,
        val space: DisplaySpace, val events: (Boolean) -> Unit,
    )

    companion object {
        private const val CHANNEL_ID = "npc_monitor_capture"
        private const val NOTIFICATION_ID = 2

        @Volatile private var instance: ScreenCaptureService? = null
        @Volatile private var pending: Grant? = null

        fun hasCaptureResources(): Boolean = instance != null || pending != null || CaptureSessionState.projection != null

        fun consentIntent(context: Context): Intent =
            (context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent()

        /**
         * Returns true when the grant was taken and the service is starting.
         */
        internal fun consent(
            context: Context, lifecycle: SessionLifecycle, id: Long, resultCode: Int, data: Intent?,
            space: DisplaySpace, events: (Boolean) -> Unit,
        ): Boolean {
            if (!lifecycle.consent(id, resultCode == Activity.RESULT_OK && data != null)) return false
            pending = Grant(lifecycle, id, resultCode, checkNotNull(data), space, events)
            ContextCompat.startForegroundService(context, Intent(context, ScreenCaptureService::class.java))
            return true
        }

        fun stop(context: Context) {
            pending = null
            context.stopService(Intent(context, ScreenCaptureService::class.java))
        }
    }

    private val thread = HandlerThread("auto-boss-capture").apply { start() }
    private val main = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "NPC Monitor", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Đang ghi màn hình cho AutoBoss")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else startForeground(NOTIFICATION_ID, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val grant = pending.also { pending = null } ?: return START_NOT_STICKY.also { stopSelf() }
        val projection = if (grant.lifecycle.current(grant.id)) {
            (getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
                .getMediaProjection(grant.resultCode, grant.data)
        } else null
        if (projection == null) {
            grant.events(false)
            grant.lifecycle.fail(grant.id)
            stopSelf()
            return START_NOT_STICKY
        }
        CaptureSessionState.open(projection, grant.space, Handler(thread.looper)) {
            main.post { grant.events(false); stopSelf() }
        }
        grant.events(true)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        CaptureSessionState.close()
        thread.quitSafely()
        instance = null
        super.onDestroy()
    }
}
