package cn.com.cyvera.bot

import android.annotation.SuppressLint
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cn.com.cyvera.baselib.util.OmniLog

/** The app's notification channels, and the notifications of the AI agent overlay's requests. */
object NotificationHelper {
    /** The agent overlay's finished requests. */
    const val AGENT_RESULTS_CHANNEL = "ai_agent_results"

    /** Messages of the personal agent (NaNotificationDelivery checks that the user has not silenced it). */
    const val PERSONAL_MESSAGES_CHANNEL = "na_personal_messages"

    fun createChannels(context: Context) {
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(AGENT_RESULTS_CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("AI 助手任务")
                .build()
        )
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(PERSONAL_MESSAGES_CHANNEL, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("个人助理消息")
                .build()
        )
    }

    fun cancel(context: Context, requestId: Int) {
        NotificationManagerCompat.from(context).cancel(requestId)
    }

    /** A request's result; without the notification permission it is only logged. */
    @SuppressLint("MissingPermission")
    fun showCompleted(context: Context, requestId: Int, title: String, message: String) {
        createChannels(context)
        val notification = NotificationCompat.Builder(context, AGENT_RESULTS_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(requestId, notification) }
            .onFailure { OmniLog.w("NotificationHelper", "completed notification not shown: ${it.message}") }
    }
}
