/*
 * A foreground service that keeps voice playback running while the shared
 * SceneVoiceForegroundLeases hold active leases. The leases object in the companion drives it
 * through three callbacks: one sends ACTION_START with a generation number, one stops the service,
 * and one supplies elapsedRealtime as the lease clock. On start, the service posts its
 * notification and passes the generation to leases.onForeground, keeping it only if that call
 * returns true. It stops itself at once if no lease is active by then. The notification's Stop
 * action sends ACTION_STOP back to this service, and onDestroy reports a stop for the kept
 * generation. Both callbacks do nothing until appContext is set.
 */
package cn.com.cyvera.bot.voice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.bot.R
import cn.com.cyvera.bot.activity.MainActivity

class SceneVoicePlaybackService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // A stop request from the notification action calls stopAll with no generation and no
        // message, then removes the notification before the service ends.
        if (intent?.action == ACTION_STOP) {
            leases.stopAll(null, null)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Any other action, including the null intent of a restart, ends the service at once;
        // START_NOT_STICKY asks the system not to recreate it after it is killed.
        if (intent?.action != ACTION_START) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Holds -1 when the extra is missing.
        val generation = intent.getLongExtra(EXTRA_GENERATION, -1L)
        try {
            // startForeground runs first because a service launched through startForegroundService
            // must call it promptly; if it throws, the catch stops the leases for this generation.
            startForeground(NOTIFICATION_ID, buildNotification())
            // Only a generation that the leases accept is stored, so onDestroy later reports a
            // stop just for that one.
            if (leases.onForeground(generation)) {
                this.generation = generation
            }
            // Reads activeLeases under the leases monitor; if every lease was released before the
            // service came up, the service tears itself down right away.
            val empty = synchronized(leases) { leases.activeLeases.isEmpty() }
            if (empty) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf(startId)
            }
        } catch (_: Exception) {
            // Passes a localized error message to stopAll for this generation.
            leases.stopAll(
                generation,
                if (AppLocaleManager.isEnglish(this)) {
                    "Unable to start reading aloud. Open the app and try again."
                } else {
                    "无法开始朗读，请打开应用后重试。"
                },
            )
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // generation stays null unless a start was accepted, so a destroy without an accepted
        // start reports nothing.
        generation?.let {
            val stoppedBySystem =
                if (AppLocaleManager.isEnglish(this)) {
                    "Reading aloud stopped"
                } else {
                    "朗读已停止"
                }
            leases.stopAll(it, stoppedBySystem)
        }
        super.onDestroy()
    }

    /**
     * Creates the low-importance channel on every build; re-creating a channel that already exists
     * with the same id does not duplicate it.
     */
    fun buildNotification(): Notification {
        val isEnglish = AppLocaleManager.isEnglish(this)
        val manager = getSystemService(NotificationManager::class.java)
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                if (isEnglish) "Reading aloud" else "语音朗读",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                setShowBadge(false)
            }
        manager?.createNotificationChannel(channel)
        val openIntent =
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        val openPendingIntent =
            PendingIntent.getActivity(
                this,
                NOTIFICATION_ID,
                openIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        // This intent targets the service itself, so the Stop button is handled by the ACTION_STOP
        // branch of onStartCommand.
        val stopIntent =
            Intent(this, SceneVoicePlaybackService::class.java).apply {
                action = ACTION_STOP
            }
        val stopPendingIntent =
            PendingIntent.getService(
                this,
                NOTIFICATION_ID,
                stopIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        // An ongoing, alert-once notification cannot be swiped away and does not sound again when
        // it is re-posted.
        return NotificationCompat
            .Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(if (isEnglish) "Reading aloud" else "正在朗读")
            .setContentText(
                if (isEnglish) {
                    "Preparing or playing voice messages"
                } else {
                    "正在合成或播放语音消息"
                },
            ).setContentIntent(openPendingIntent)
            .addAction(0, if (isEnglish) "Stop" else "停止朗读", stopPendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .build()
    }

    companion object {
        const val ACTION_START = "cn.com.cyvera.bot.voice.START"
        const val ACTION_STOP = "cn.com.cyvera.bot.voice.STOP"
        const val EXTRA_GENERATION = "generation"

        private const val CHANNEL_ID = "scene_voice_playback"
        private const val NOTIFICATION_ID = 2048111

        /**
         * Must be set before the leases can start or stop the service.
         */
        internal var appContext: Context? = null

        // Foreground leases shared by all playback; the callbacks start and stop
        // this service and supply the lease clock.
        internal val leases =
            SceneVoiceForegroundLeases(
                { generation: Long ->
                    appContext?.let { context ->
                        context.startForegroundService(
                            Intent(context, SceneVoicePlaybackService::class.java)
                                .setAction(ACTION_START)
                                .putExtra(EXTRA_GENERATION, generation),
                        )
                    }
                },
                {
                    // Stops the service by intent, which leads to onDestroy and its stopAll call.
                    appContext?.let { context ->
                        context.stopService(Intent(context, SceneVoicePlaybackService::class.java))
                    }
                },
                { SystemClock.elapsedRealtime() },
            )
    }

    /**
     * The generation accepted in the last successful start, used by onDestroy.
     */
    private var generation: Long? = null
}
