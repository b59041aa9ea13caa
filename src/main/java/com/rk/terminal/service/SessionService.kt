package com.rk.terminal.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cn.com.cyvera.bot.R
import com.rk.terminal.runtime.TerminalDistribution
import com.rk.terminal.ui.screens.terminal.MkSession
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the terminal's sessions, for the terminal screen and for the agent's sessions alike: each by id,
 * with the working mode (distribution) it runs, and the one the screen shows.
 */
class SessionService : Service() {
    val sessions: MutableMap<String, TerminalSession> = ConcurrentHashMap()
    val sessionList = mutableStateMapOf<String, Int>()
    val currentSession = mutableStateOf("main" to TerminalDistribution.selected().workingMode)
    private val binder = SessionBinder()

    inner class SessionBinder : Binder() {
        fun getService(): SessionService = this@SessionService

        fun getSession(id: String): TerminalSession? = sessions[id]

        fun createSession(id: String, client: TerminalSessionClient, workingMode: Int): TerminalSession =
            MkSession.createSession(this@SessionService, id, workingMode, emptyMap(), client).also {
                sessions[id] = it
                sessionList[id] = workingMode
                updateNotification()
            }

        /** Ends the session and forgets it; when it was the shown one, another remaining one is shown. */
        fun terminateSession(id: String) {
            sessions.remove(id)?.finishIfRunning()
            sessionList.remove(id)
            if (currentSession.value.first == id) {
                sessionList.entries.firstOrNull()?.let { currentSession.value = it.key to it.value }
            }
            updateNotification()
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /** Shows how many sessions run, or removes the notification when none does. */
    fun updateNotification() {
        val manager = NotificationManagerCompat.from(this)
        if (sessions.isEmpty()) {
            manager.cancel(NOTIFICATION_ID)
            return
        }
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName("终端会话").build()
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("终端")
            .setContentText("${sessions.size} 个会话运行中")
            .setOngoing(true)
            .build()
        try {
            manager.notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            // Notifications are not allowed; the sessions run on without one.
        }
    }

    override fun onDestroy() {
        sessions.values.forEach { it.finishIfRunning() }
        sessions.clear()
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "terminal_sessions"
        private const val NOTIFICATION_ID = 2048130
    }
}
