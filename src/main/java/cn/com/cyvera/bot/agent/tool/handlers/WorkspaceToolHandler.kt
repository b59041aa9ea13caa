package cn.com.cyvera.bot.agent.tool.handlers

import android.content.Context
import android.content.Intent
import android.provider.AlarmClock
import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.bot.agent.AgentAlarmToolService
import cn.com.cyvera.bot.agent.AgentCallback
import cn.com.cyvera.bot.agent.AgentScheduleToolBridge
import cn.com.cyvera.bot.agent.AgentToolRegistry.RuntimeToolDescriptor
import cn.com.cyvera.bot.agent.AgentWorkspaceManager
import cn.com.cyvera.bot.agent.DefaultAgentExecutionEnvironment
import cn.com.cyvera.bot.agent.NoOpAgentToolExecutionHandle
import cn.com.cyvera.bot.agent.SkillIndexService
import cn.com.cyvera.bot.agent.ToolExecutionResult
import cn.com.cyvera.bot.agent.WorkspaceMemoryService
import cn.com.cyvera.bot.agent.runtime.jsonObjectToMap
import cn.com.cyvera.bot.agent.workspace.memory.LongTermMemoryIndex
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The workspace's agent tools: memory (WorkspaceMemoryService, LongTermMemoryIndex), skills
 * (SkillIndexService), scheduled tasks (through the runtime's AgentScheduleToolBridge, when the run
 * has one) and reminders (AgentAlarmToolService, or the clock app).
 */
class WorkspaceToolHandler(
    private val context: Context,
    private val workspaceManager: AgentWorkspaceManager,
    private val scheduleBridge: AgentScheduleToolBridge?,
) : ToolHandler {
    private val memory by lazy { WorkspaceMemoryService(context, workspaceManager) }
    private val alarms by lazy { AgentAlarmToolService(context) }

    override val toolNames: Set<String> = MEMORY_TOOLS + ALARM_TOOLS + SKILL_TOOLS + (if (scheduleBridge != null) SCHEDULE_TOOLS else emptySet())

    override suspend fun execute(
        toolCall: AssistantToolCall,
        arguments: JsonObject,
        descriptor: RuntimeToolDescriptor,
        environment: DefaultAgentExecutionEnvironment,
        scopedToolCall: AgentCallback,
        toolHandle: NoOpAgentToolExecutionHandle,
    ): Any? {
        fun text(key: String) = (arguments[key] as? JsonPrimitive)?.contentOrNull
        val name = toolCall.function.name
        if (name in SCHEDULE_TOOLS || name in ALARM_TOOLS) return schedule(name, arguments)
        return withContext(Dispatchers.IO) {
            when (name) {
                "memory_search" -> memory.search(text("query")!!, (arguments["limit"] as? JsonPrimitive)?.intOrNull ?: 8).let { result ->
                    mapOf(
                        "success" to true, "query" to result.query, "usedEmbedding" to result.usedEmbedding, "count" to result.hits.size,
                        "hits" to result.hits.map { mapOf("id" to it.id, "text" to it.text, "source" to it.source, "date" to it.date, "score" to it.score, "slug" to it.slug) },
                    )
                }
                "memory_write_daily" -> memory.appendDailyMemory(text("text")!!).let {
                    mapOf("success" to true, "entry" to mapOf("id" to it.id, "date" to it.date, "time" to it.time, "content" to it.content))
                }
                "memory_upsert_longterm" -> mapOf("success" to true, "added" to memory.upsertLongTermMemory(text("text")!!))
                "memory_rollup_day" -> mapOf("success" to true, "summary" to memory.rollupDay(text("date")?.let { LocalDate.parse(it) } ?: LocalDate.now()))
                "memory_load" -> LongTermMemoryIndex(workspaceManager).get(text("slug")!!)?.let {
                    mapOf("success" to true, "slug" to it.slug, "title" to it.title, "body" to it.body, "updatedAt" to it.updatedAt)
                } ?: mapOf("success" to false, "code" to "memory_not_found", "message" to "未找到长期记忆：${text("slug")}")
                "skills_list" -> skills(text("query"))
                else -> readSkill(text("skillId")!!)
            }
        }
    }

    /** Scheduled tasks and reminders: their results are schedule results. */
    private suspend fun schedule(name: String, arguments: JsonObject): ToolExecutionResult {
        val args = jsonObjectToMap(arguments)
        val bridge = scheduleBridge
        val value: Any? = when (name) {
            "schedule_task_create" -> bridge!!.createTask(args)
            "schedule_task_list" -> mapOf("success" to true, "tasks" to bridge!!.listTasks())
            "schedule_task_update" -> bridge!!.updateTask(args)
            "schedule_task_delete" -> bridge!!.deleteTask(args)
            "alarm_reminder_create" -> createReminder(args)
            "alarm_reminder_list" -> mapOf("success" to true, "alarms" to alarms.listExactReminders())
            else -> alarms.deleteExactReminder(args["alarmId"].toString()).let { mapOf("success" to it, "deleted" to it) }
        }
        val map = value as? Map<*, *> ?: mapOf("result" to value)
        val json = AgentToolHandlerHelper.toJson(map).toString()
        return ToolExecutionResult.ScheduleResult(name, map["summary"]?.toString() ?: name, json, map["success"] != false)
    }

    /** exact_alarm (default): the app's own alarm; clock_app: an alarm set in the system clock app. */
    private suspend fun createReminder(args: Map<String, Any?>): Map<String, Any?> {
        val title = args["title"]?.toString().orEmpty()
        val zone = ZoneId.systemDefault()
        val at = args["triggerAt"]?.toString()?.let { value ->
            runCatching { OffsetDateTime.parse(value).atZoneSameInstant(zone).toLocalDateTime() }.getOrElse { LocalDateTime.parse(value) }
        } ?: (args["delayMinutes"] as? Number)?.let { LocalDateTime.now().plusMinutes(it.toLong()) }
            ?: throw IllegalArgumentException("triggerAt 或 delayMinutes 必须提供其一")
        if (args["mode"] == "clock_app") {
            val intent = Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, at.hour)
                .putExtra(AlarmClock.EXTRA_MINUTES, at.minute)
                .putExtra(AlarmClock.EXTRA_MESSAGE, title)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            withContext(Dispatchers.Main) { context.startActivity(intent) }
            return mapOf("success" to true, "mode" to "clock_app", "title" to title, "time" to "%02d:%02d".format(at.hour, at.minute), "clockAppOpened" to true)
        }
        val record = alarms.createExactReminder(title, at.atZone(zone).toInstant().toEpochMilli())
        return mapOf("success" to true, "mode" to "exact_alarm", "summary" to "提醒已创建：$title") + record.toMap()
    }

    private fun skills(query: String?): Map<String, Any?> {
        val skills = SkillIndexService(context, workspaceManager).listSkillsForManagement().filter { it.enabled }
            .filter { query.isNullOrBlank() || "${it.id} ${it.skillName} ${it.description}".contains(query, true) }
        return mapOf(
            "success" to true, "count" to skills.size,
            "skills" to skills.map {
                mapOf(
                    "id" to it.id, "name" to it.skillName, "description" to it.description, "path" to it.shellPath,
                    "skillFile" to it.shellSkillFilePath, "hasScripts" to it.hasScripts, "hasReferences" to it.hasReferences, "hasAssets" to it.hasAssets,
                )
            },
        )
    }

    /** A skill by id, name, SKILL.md path or root path: its SKILL.md and the files of its folders. */
    private fun readSkill(skillId: String): Map<String, Any?> {
        val key = skillId.trim()
        val skill = SkillIndexService(context, workspaceManager).listSkillsForManagement().firstOrNull {
            key == it.id || key.equals(it.skillName, true) || key in setOf(it.shellPath, it.shellSkillFilePath, it.localPath, it.skillFilePath)
        } ?: return mapOf("success" to false, "code" to "skill_not_found", "message" to "未找到 skill：$skillId")
        fun files(folder: String) = File(skill.localPath, folder).walkTopDown().filter { it.isFile }
            .map { workspaceManager.shellPathForAndroid(it) ?: it.path }.toList()
        return mapOf(
            "success" to true, "id" to skill.id, "name" to skill.skillName, "enabled" to skill.enabled, "path" to skill.shellPath,
            "content" to File(skill.skillFilePath).readText(),
            "scripts" to files("scripts"), "references" to files("references"), "assets" to files("assets"),
        )
    }

    companion object {
        val MEMORY_TOOLS = setOf("memory_search", "memory_write_daily", "memory_upsert_longterm", "memory_rollup_day", "memory_load")
        val SCHEDULE_TOOLS = setOf("schedule_task_create", "schedule_task_list", "schedule_task_update", "schedule_task_delete")
        val ALARM_TOOLS = setOf("alarm_reminder_create", "alarm_reminder_list", "alarm_reminder_delete")
        val SKILL_TOOLS = setOf("skills_list", "skills_read")
    }
}
