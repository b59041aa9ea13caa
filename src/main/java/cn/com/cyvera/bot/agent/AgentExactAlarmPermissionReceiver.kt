/*
 * Reacts only to the exact-alarm permission state-change broadcast by asking the alarm tool
 * service to reschedule persisted exact reminders if permitted, using the application context.
 */
package cn.com.cyvera.bot.agent

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AgentExactAlarmPermissionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED) {
            return
        }
        AgentAlarmToolService(context.applicationContext).reschedulePersistedExactRemindersIfPermitted()
    }
}
