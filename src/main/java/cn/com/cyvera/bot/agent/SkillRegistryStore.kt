package cn.com.cyvera.bot.agent

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.com.cyvera.baselib.util.OmniLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * The app's MMKV-backed agent registry: which skills are installed or removed and whether each is
 * on, and the schedule of the daily workspace-memory rollup (an alarm for
 * WorkspaceMemoryRollupReceiver, a little after midnight, rolling up the day before).
 */
class SkillRegistryStore(context: Context) {
    private val appContext: Context = context.applicationContext ?: context

    /** The store the registry and the rollup's next run time are kept in. */
    val mapType: MMKV = MMKV.defaultMMKV()

    val workspaceMemoryService: WorkspaceMemoryService by lazy {
        WorkspaceMemoryService(appContext, AgentWorkspaceManager(appContext))
    }

    private val gson = Gson()

    @Synchronized
    fun entries(): Map<String, SkillRegistryEntry> = runCatching {
        gson.fromJson<Map<String, SkillRegistryEntry>>(
            mapType.decodeString(SKILL_REGISTRY_KEY) ?: return emptyMap(),
            object : TypeToken<Map<String, SkillRegistryEntry>>() {}.type,
        )
    }.getOrNull().orEmpty()

    @Synchronized
    fun put(id: String, entry: SkillRegistryEntry?) {
        val updated = entries().toMutableMap()
        if (entry == null) updated.remove(id) else updated[id] = entry
        mapType.encode(SKILL_REGISTRY_KEY, gson.toJson(updated))
    }

    /** Sets the rollup alarm for the next run and returns its time. */
    fun scheduleNext(): Long {
        val zone = ZoneId.systemDefault()
        val next = LocalDate.now(zone).plusDays(1).atTime(ROLLUP_TIME).atZone(zone).toInstant().toEpochMilli()
        alarmManager().setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, rollupIntent())
        mapType.encode(WorkspaceMemoryService.ROLLUP_NEXT_RUN_KEY, next)
        return next
    }

    fun cancel() {
        alarmManager().cancel(rollupIntent())
        mapType.removeValueForKey(WorkspaceMemoryService.ROLLUP_NEXT_RUN_KEY)
    }

    private fun alarmManager() = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun rollupIntent(): PendingIntent = PendingIntent.getBroadcast(
        appContext,
        ROLLUP_REQUEST_CODE,
        Intent(appContext, WorkspaceMemoryRollupReceiver::class.java).setAction(ACTION_WORKSPACE_MEMORY_ROLLUP),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    companion object {
        const val ACTION_WORKSPACE_MEMORY_ROLLUP = "cn.com.cyvera.bot.agent.ACTION_WORKSPACE_MEMORY_ROLLUP"
        private const val SKILL_REGISTRY_KEY = "agent_skill_registry_v1"
        private const val ROLLUP_REQUEST_CODE = 0x6d656d
        private val ROLLUP_TIME: LocalTime = LocalTime.of(0, 10)
    }
}

/** The rollup alarm's work, run by WorkspaceMemoryRollupReceiver. */
object WorkspaceScheduleScheduler {
    /**
     * Rolls up yesterday's short memory when the rollup is on and sets the next alarm (also after a
     * failed run), then ends the broadcast.
     */
    suspend fun rollupWorkspaceMemory(context: Context, pendingResult: BroadcastReceiver.PendingResult?) {
        try {
            val store = SkillRegistryStore(context)
            if (!store.workspaceMemoryService.getRollupStatusForUi().enabled) return
            try {
                store.workspaceMemoryService.rollupDay(LocalDate.now().minusDays(1))
            } catch (e: Exception) {
                OmniLog.e("WorkspaceMemoryRollup", "rollup failed: ${e.message}", e)
            }
            store.scheduleNext()
        } finally {
            pendingResult?.finish()
        }
    }
}
