/*
 * Mirrors the embedded terminal install run held by EmbeddedTerminalInitCoordinator into a single
 * notification shown by a foreground service. onCreate promotes the service with a coordinator
 * snapshot and only then registers a listener under listenerLock, so each progress callback goes
 * to refreshFromCoordinator. refreshFromCoordinator reposts while the run is running, and promotes
 * the service again when foreground is false. Once the run stops it ends the service, leaving a
 * notification only for a completed, unsuccessful install. The promotionFailed and disposed flags
 * turn later refreshes into no-ops.
 */
package cn.com.cyvera.bot.terminal

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class EmbeddedTerminalInstallService : Service() {
    /**
     * SupervisorJob keeps one failed retry from cancelling the scope for later retries, and
     * onDestroy cancels the scope.
     */
    private val requestScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Held in a field so that onDestroy removes the same lambda instance it added; a fresh lambda
     * would not match.
     */
    private val progressListener: (Map<String, Any?>) -> Unit = { refreshFromCoordinator() }
    private var foreground = false
    private var promotionFailed = false
    private var keepFailureNotification = false
    private var disposed = false
    /**
     * The stage and percentage last posted; null forces the next running refresh to post.
     */
    private var lastContent: List<Any?>? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel(this)
        val snapshot = EmbeddedTerminalInitCoordinator.buildSnapshot()
        try {
            // On API 34 and above a foreground service type must be passed, and dataSync is used;
            // older versions take 0.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildNotification(this, snapshot),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                } else {
                    0
                },
            )
            foreground = true
            // Registered only after promotion succeeds, so a service that failed to promote never
            // receives progress callbacks.
            synchronized(EmbeddedTerminalInitCoordinator.listenerLock) {
                EmbeddedTerminalInitCoordinator.listeners.add(progressListener)
            }
        } catch (error: Exception) {
            promotionFailed = true
            OmniLog.w(
                TAG,
                "Could not show installation foreground notification",
                error,
            )
            stopSelf()
        }
    }

    override fun onDestroy() {
        disposed = true
        synchronized(EmbeddedTerminalInitCoordinator.listenerLock) {
            EmbeddedTerminalInitCoordinator.listeners.remove(progressListener)
        }
        requestScope.cancel()
        // For a failed install, refreshFromCoordinator has already posted the failure notification
        // under the same ID, and removing it here would erase it.
        if (!keepFailureNotification) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_RETRY -> {
                // onStartCommand runs on the main thread, and the scope uses Main.immediate, so
                // retry() runs inline up to its first suspension before the refresh below reads
                // the snapshot.
                requestScope.launch {
                    EmbeddedTerminalInitCoordinator.retry()
                }
                refreshFromCoordinator()
                return START_NOT_STICKY
            }

            ACTION_OBSERVE -> {
                // Forces a repost even when the stage and percentage match what was last shown.
                lastContent = null
                refreshFromCoordinator()
                return START_NOT_STICKY
            }
        }
        // A null intent or any other action ends the service at once.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // Setting disposed stops later coordinator callbacks from promoting the service again
        // after the system's time limit has run out.
        disposed = true
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        foreground = false
        stopSelf(startId)
    }

    fun refreshFromCoordinator() {
        if (promotionFailed || disposed) return
        val snapshot = EmbeddedTerminalInitCoordinator.buildSnapshot()
        if (snapshot["running"] == true) {
            keepFailureNotification = false
            // Only repost when the visible stage or percentage changed
            val content = listOf(snapshot["stage"], downloadPercent(snapshot))
            // For example, a snapshot with stage "downloading" and 84 of 200 bytes gives content
            // [downloading, 42], and a later callback at 85 bytes still gives 42 and is skipped.
            if (content == lastContent) return
            lastContent = content
            if (foreground) {
                post(this, buildNotification(this, snapshot))
            } else {
                try {
                    ServiceCompat.startForeground(
                        this,
                        NOTIFICATION_ID,
                        buildNotification(this, snapshot),
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                        } else {
                            0
                        },
                    )
                    foreground = true
                } catch (error: Exception) {
                    promotionFailed = true
                    OmniLog.w(
                        TAG,
                        "Could not restore installation foreground notification",
                        error,
                    )
                    stopSelf()
                }
            }
            return
        }

        // A finished but unsuccessful install leaves its notification visible
        keepFailureNotification =
            snapshot["completed"] == true &&
                snapshot["success"] != true
        // Removing the foreground notification comes first, and the failure notification is then
        // posted as an ordinary one that outlives the service.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        foreground = false
        if (keepFailureNotification) {
            post(this, buildNotification(this, snapshot))
        }
        // onDestroy then sees keepFailureNotification and leaves that notification in place.
        stopSelf()
    }

    companion object {
        private const val TAG = "EmbeddedTerminalInstall"
        /**
         * The service and post() share this ID, so each update replaces the one notification.
         */
        internal const val NOTIFICATION_ID = 2048122
        private const val ACTION_RETRY = "cn.com.cyvera.bot.terminal.RETRY_INSTALLATION"
        internal const val ACTION_OBSERVE = "cn.com.cyvera.bot.terminal.OBSERVE_INSTALLATION"
    }
}

private const val CHANNEL_ID = "embedded_terminal_install"

private fun createChannel(context: Context) {
    // Called on each onCreate. Low importance shows the channel's notifications without sound.
    NotificationManagerCompat.from(context).createNotificationChannel(
        NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
            .setName("终端环境安装")
            .build()
    )
}

/** The download's percentage, or null when nothing downloads or the size is unknown. */
internal fun downloadPercent(snapshot: Map<String, Any?>): Int? {
    if (snapshot["stage"] != "downloading") return null
    // A missing or non-Long total gives no percentage, and missing downloaded bytes count as 0.
    // For example, 50 of 200 gives 25, and 250 of 200 gives 125, which is clamped to 100.
    val total = snapshot["totalBytes"] as? Long ?: return null
    if (total <= 0L) return null
    val done = snapshot["downloadedBytes"] as? Long ?: 0L
    return (done * 100 / total).toInt().coerceIn(0, 100)
}

/** The install notification for a coordinator snapshot: its stage, and progress while it runs. */
private fun buildNotification(context: Context, snapshot: Map<String, Any?>): Notification {
    val running = snapshot["running"] == true
    val percent = downloadPercent(snapshot)
    val title = when (snapshot["stage"]) {
        "downloading" -> "正在下载终端环境"
        "configuring" -> "正在配置终端环境"
        "ready" -> "终端环境已就绪"
        "failed" -> "终端环境安装失败"
        else -> "正在准备终端环境"
    }
    // The text is chosen in this order: the message if present, then the percentage such as "42%",
    // then the distribution name, else an empty string.
    val text = snapshot["message"] as? String ?: percent?.let { "$it%" } ?: (snapshot["distribution"] as? String).orEmpty()
    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(text)
        .setOngoing(running)
        .setOnlyAlertOnce(true)
    // With no known percentage the bar is indeterminate, and finished runs show no bar at all.
    if (running) builder.setProgress(100, percent ?: 0, percent == null)
    return builder.build()
}

private fun post(context: Context, notification: Notification) {
    try {
        NotificationManagerCompat.from(context).notify(EmbeddedTerminalInstallService.NOTIFICATION_ID, notification)
    } catch (e: SecurityException) {
        // Notifications are not allowed; the install goes on without one.
    }
}
