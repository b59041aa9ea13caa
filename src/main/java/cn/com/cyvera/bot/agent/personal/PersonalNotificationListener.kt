package cn.com.cyvera.bot.agent.personal

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * The notification listener the user enables for the personal context: while connected it is
 * [service], and it keeps each posted notification in PersonalNotificationHistory.
 */
class PersonalNotificationListener : NotificationListenerService() {
    override fun onListenerConnected() {
        service = this
    }

    override fun onListenerDisconnected() {
        if (service === this) service = null
    }

    override fun onDestroy() {
        if (service === this) service = null
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val extras = sbn.notification.extras
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        PersonalNotificationHistory.get(this).record(
            ContextNotification(
                sbn.key,
                sbn.packageName,
                extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
                text?.take(MAX_TEXT_LENGTH),
                sbn.postTime,
                System.currentTimeMillis(),
                (text?.length ?: 0) > MAX_TEXT_LENGTH,
            )
        )
    }

    companion object {
        private const val MAX_TEXT_LENGTH = 2000

        @Volatile
        var service: PersonalNotificationListener? = null
            private set
    }
}
