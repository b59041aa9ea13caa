package cn.com.cyvera.bot.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import cn.com.cyvera.bot.R
import cn.com.cyvera.bot.agent.runtime.AgentRuntimeManager
import cn.com.cyvera.bot.agent.runtime.NaNotificationDelivery
import cn.com.cyvera.bot.agent.runtime.NaNotificationStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The foreground connection that receives Na messages while notifications are on: it long-polls the
 * cloud's notifications feed and posts what comes, until notifications are turned off.
 */
class NaMessageService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var reception: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.na_message_service_running), NotificationManager.IMPORTANCE_MIN)
        )
        startForeground(
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.na_message_service_running))
                .setOngoing(true)
                .build(),
        )
        running = true
        if (reception?.isActive != true) reception = scope.launch { receive() }
        return START_STICKY
    }

    private suspend fun receive() {
        val runtime = AgentRuntimeManager.getInstance(this).naCloudRuntime
        while (scope.isActive && NaNotificationStore(this).read().enabled) {
            try {
                runtime.syncNotifications(WAIT_MILLIS)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The feed is tried again after a pause; the error is kept for the settings page.
                runCatching {
                    val state = NaNotificationStore(this).read()
                    NaNotificationDelivery.update(this, state) { it.copy(error = e.message ?: e.javaClass.simpleName) }
                }
                delay(RETRY_MILLIS)
            }
        }
        stopSelf()
    }

    override fun onDestroy() {
        running = false
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "na_message_connection"
        private const val NOTIFICATION_ID = 2048121
        private const val WAIT_MILLIS = 25_000
        private const val RETRY_MILLIS = 5_000L

        @Volatile
        var running = false
            private set

        fun startReception(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, NaMessageService::class.java))
        }

        fun stopReception(context: Context) {
            context.stopService(Intent(context, NaMessageService::class.java))
        }
    }
}
