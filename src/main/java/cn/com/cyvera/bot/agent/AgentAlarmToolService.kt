package cn.com.cyvera.bot.agent

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import cn.com.cyvera.bot.activity.MainActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import java.util.UUID

/**
 * The agent's exact-alarm reminders (exact_alarm mode of the alarm tools): kept in MMKV and set as
 * alarm clocks that open the app. Without the exact-alarm permission a reminder is kept unset until
 * the permission is granted (AgentExactAlarmPermissionReceiver).
 */
class AgentAlarmToolService(context: Context) {
    private val appContext: Context = context.applicationContext ?: context
    private val gson = Gson()

    /** status: scheduled (alarm set), pending_permission (kept, not set), ringing (time reached). */
    data class ExactAlarmRecord(
        val alarmId: String,
        val title: String,
        val triggerAtMillis: Long,
        val status: String,
        val createdAt: Long = System.currentTimeMillis(),
    ) {
        fun toMap(): Map<String, Any?> = mapOf(
            "alarmId" to alarmId, "title" to title, "triggerAtMillis" to triggerAtMillis,
            "status" to status, "createdAt" to createdAt,
        )
    }

    private fun records(): List<ExactAlarmRecord> = runCatching {
        gson.fromJson<List<ExactAlarmRecord>>(
            MMKV.defaultMMKV().decodeString(KEY) ?: return emptyList(),
            object : TypeToken<List<ExactAlarmRecord>>() {}.type,
        )
    }.getOrNull().orEmpty()

    private fun save(records: List<ExactAlarmRecord>) {
        MMKV.defaultMMKV().encode(KEY, gson.toJson(records))
    }

    /** The reminders, earliest first; one whose time has passed is reported as ringing. */
    fun listExactReminders(): List<Map<String, Any?>> {
        val now = System.currentTimeMillis()
        return records().sortedBy { it.triggerAtMillis }
            .map { if (it.triggerAtMillis <= now) it.copy(status = "ringing") else it }
            .map { it.toMap() }
    }

    fun createExactReminder(title: String, triggerAtMillis: Long): ExactAlarmRecord = synchronized(LOCK) {
        require(title.isNotBlank()) { "提醒标题不能为空" }
        require(triggerAtMillis > System.currentTimeMillis()) { "提醒时间必须晚于现在" }
        val record = set(ExactAlarmRecord(UUID.randomUUID().toString(), title.trim(), triggerAtMillis, "pending_permission"))
        save(records() + record)
        record
    }

    fun deleteExactReminder(alarmId: String): Boolean = synchronized(LOCK) {
        val record = records().firstOrNull { it.alarmId == alarmId } ?: return false
        alarmManager().cancel(alarmIntent(record))
        save(records() - record)
        true
    }

    /** Sets the alarms of the kept future reminders once exact alarms are allowed; returns how many were set. */
    fun reschedulePersistedExactRemindersIfPermitted(): Int = synchronized(LOCK) {
        if (!alarmManager().canScheduleExactAlarms()) return 0
        val now = System.currentTimeMillis()
        val updated = records().map { if (it.triggerAtMillis > now) set(it) else it }
        save(updated)
        updated.count { it.triggerAtMillis > now }
    }

    private fun set(record: ExactAlarmRecord): ExactAlarmRecord {
        val alarms = alarmManager()
        if (!alarms.canScheduleExactAlarms()) return record.copy(status = "pending_permission")
        val operation = alarmIntent(record)
        alarms.setAlarmClock(AlarmManager.AlarmClockInfo(record.triggerAtMillis, operation), operation)
        return record.copy(status = "scheduled")
    }

    private fun alarmManager() = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun alarmIntent(record: ExactAlarmRecord): PendingIntent = PendingIntent.getActivity(
        appContext,
        record.alarmId.hashCode(),
        Intent(appContext, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("agentExactAlarmId", record.alarmId)
            .putExtra("agentExactAlarmTitle", record.title),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    companion object {
        private const val KEY = "agent_exact_alarm_reminders_v1"
        private val LOCK = Any()
    }
}
