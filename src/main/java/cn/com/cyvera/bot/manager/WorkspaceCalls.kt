package cn.com.cyvera.bot.manager

import cn.com.cyvera.assists.controller.http.HttpController
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.bot.agent.AgentPromptSettings
import cn.com.cyvera.bot.agent.AgentWorkspaceManager
import cn.com.cyvera.bot.agent.SkillIndexEntry
import cn.com.cyvera.bot.agent.SkillIndexService
import cn.com.cyvera.bot.agent.WorkspaceMemoryService
import cn.com.cyvera.bot.runlog.MapExtensionsKt
import cn.com.cyvera.bot.ui.channel.AppUpdateChannelHandleMethodCall1
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The main channel's agent-workspace methods: prompt settings, memory, skills, schedules and alarms (README). */
internal val WORKSPACE_METHODS = setOf(
    "getSoul", "saveAgentSoulSetting", "getChatPrompt", "saveChatPromptSetting", "getLongTermMemory",
    "saveWorkspaceMemory", "getWorkspaceShortMemory", "deleteWorkspaceShortMemory",
    "getWorkspaceMemoryEmbeddingConfig", "saveWorkspaceMemoryEmbeddingConfig", "getWorkspaceMemoryRollupStatus",
    "setWorkspaceMemoryRollupEnabled", "runWorkspaceMemoryRollupNow", "generateMemoryGreeting",
    "agentSkillList", "installAgentSkill", "setAgentSkillEnabled", "deleteAgentSkill", "syncOfficialSkills",
    "upsertWorkspaceScheduledTask", "syncWorkspaceScheduledTasks", "deleteWorkspaceScheduledTask",
    "listAgentExactAlarms", "showScheduledTaskReminder", "hideScheduledTaskReminder",
)

internal fun AssistsCoreManager.handleWorkspaceCall(call: MethodCall, wrapper: MethodResultWrapper) {
    val manager = this
    val task = AgentSkillListTask(manager, wrapper)
    val calls = WorkspaceTaskCalls(call, manager, wrapper)
    fun string(key: String): String = call.argument<Any>(key)?.toString()?.trim().orEmpty()
    when (call.method) {
        "getSoul" -> mainJob.launch { task.getSoul() }
        "saveAgentSoulSetting" -> mainJob.launch { saveWorkspaceSetting(string("content"), wrapper, 0) }
        "getChatPrompt" -> mainJob.launch { task.getChatPrompt() }
        "saveChatPromptSetting" -> mainJob.launch { saveWorkspaceSetting(string("content"), wrapper, 1) }
        "getLongTermMemory" -> mainJob.launch { task.getLongTermMemory() }
        "saveWorkspaceMemory" -> mainJob.launch { saveWorkspaceSetting(call.argument<String>("content").orEmpty(), wrapper, 2) }
        "getWorkspaceShortMemory" -> mainJob.launch {
            try {
                val entries = workspaceMemoryService().listShortMemoryEntries(call.argument<Number>("days")?.toInt() ?: 7)
                    .map { mapOf("id" to it.id, "date" to it.date, "time" to it.time, "content" to it.content, "timestampMillis" to it.timestampMillis, "quickLogId" to it.quickLogId) }
                withContext(Dispatchers.Main) { wrapper.success(entries) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main, AssistsCoreManagerPostLLMChatLambda(wrapper, e, 16))
            }
        }
        "deleteWorkspaceShortMemory" -> mainJob.launch { calls.deleteShortMemory() }
        "getWorkspaceMemoryEmbeddingConfig" -> mainJob.launch { task.getWorkspaceMemoryEmbeddingConfig() }
        "saveWorkspaceMemoryEmbeddingConfig" -> mainJob.launch(
            block = AppUpdateChannelHandleMethodCall1(
                manager, call.argument<Boolean>("enabled") == true, call.argument("providerId"), call.argument("modelId"), wrapper,
            ),
        )
        "getWorkspaceMemoryRollupStatus" -> mainJob.launch { task.getWorkspaceMemoryRollupStatus() }
        "setWorkspaceMemoryRollupEnabled" -> mainJob.launch { refreshWorkspaceMemoryRollup(call.argument<Boolean>("enabled") == true, wrapper) }
        "runWorkspaceMemoryRollupNow" -> mainJob.launch {
            try {
                val service = workspaceMemoryService()
                val date = LocalDate.now()
                val summary = service.rollupDay(date)
                val payload = linkedMapOf("date" to date.toString(), "summary" to summary)
                withContext(Dispatchers.Main, AssistsCoreManagerRunWorkspaceMemoryRollupNow(wrapper, payload, 0))
            } catch (e: Exception) {
                withContext(Dispatchers.Main, AssistsCoreManagerPostLLMChatLambda(wrapper, e, 27))
            }
        }
        "generateMemoryGreeting" -> mainJob.launch {
            val records = call.argument<List<*>>("records")?.mapTo(ArrayList<Map<String, Any?>>()) { MapExtensionsKt.mapArg(it) }
            GenerateMemoryGreetingLambda(manager, call.argument<String>("model"), records, wrapper).generateMemoryGreeting()
        }
        "agentSkillList" -> mainJob.launch { task.agentSkillList() }
        "installAgentSkill" -> mainJob.launch {
            try {
                val entry = SkillIndexService(context, AgentWorkspaceManager(context)).installSkillPackage(File(string("path")))
                withContext(Dispatchers.Main) { AgentSkillInstallCoroutine(wrapper, manager, entry).reply() }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { wrapper.error("INSTALL_AGENT_SKILL_ERROR", e.message, null) }
            }
        }
        "setAgentSkillEnabled" -> mainJob.launch {
            cn.com.cyvera.bot.mcp.setSkillEnabledAndReport(manager, wrapper, string("skillId"), call.argument<Boolean>("enabled") == true)
        }
        "deleteAgentSkill" -> mainJob.launch {
            try {
                val deleted = SkillIndexService(context, AgentWorkspaceManager(context)).deleteSkill(string("skillId"))
                withContext(Dispatchers.Main) { AgentSkillDeleteCoroutine(wrapper, string("skillId"), deleted).replyWithId() }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { wrapper.error("DELETE_AGENT_SKILL_ERROR", e.message, null) }
            }
        }
        "syncOfficialSkills" -> mainJob.launch { task.syncOfficialSkills() }
        "upsertWorkspaceScheduledTask" -> mainJob.launch { calls.upsertTask() }
        "syncWorkspaceScheduledTasks" -> mainJob.launch { calls.syncTasks() }
        "deleteWorkspaceScheduledTask" -> mainJob.launch { calls.deleteAgentSkill() }
        "listAgentExactAlarms" -> mainJob.launch { task.listAgentExactAlarms() }
        "showScheduledTaskReminder" -> AddQuickLogCoroutine(
            manager, string("taskId"), string("title"), call.argument<Number>("durationSeconds")?.toInt() ?: 10, wrapper,
        ).showScheduledTaskReminder()
        "hideScheduledTaskReminder" -> mainJob.launch(Dispatchers.Main, block = AssistsCoreManagerReopenChatBotAfterAuth(7, manager, wrapper))
    }
}

private fun AssistsCoreManager.workspaceMemoryService() = WorkspaceMemoryService(context, AgentWorkspaceManager(context))

/** Saves the soul (classId 0), the chat prompt (1) or long-term memory (2) and replies with what is stored. */
private suspend fun AssistsCoreManager.saveWorkspaceSetting(content: String, wrapper: MethodResultWrapper, classId: Int) {
    try {
        val service = workspaceMemoryService()
        when (classId) {
            0 -> AgentPromptSettings.writeSetting(context, WorkspaceMemoryService.SOUL_KEY, content)
            1 -> AgentPromptSettings.writeSetting(context, WorkspaceMemoryService.CHAT_PROMPT_KEY, content)
            else -> service.writeLongTermMemory(content)
        }
        withContext(Dispatchers.Main, AssistsCoreManagerSaveAgentSoulSetting(wrapper, service, classId))
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            when (classId) {
                0 -> AssistsCoreManagerPostLLMChatLambda(wrapper, e, 28).invoke(this)
                1 -> AssistsCoreManagerPostLLMChatLambda(wrapper, e, 29).invoke(this)
                else -> reportSaveWorkspaceMemoryError(e, wrapper)
            }
        }
    }
}

/** The channel map of a skill. */
fun AssistsCoreManager.Companion.skillEntryPayload(entry: SkillIndexEntry): Map<String, Any?> = mapOf(
    "id" to entry.id, "name" to entry.skillName, "description" to entry.description, "tags" to entry.tags,
    "metadata" to entry.metadata, "localPath" to entry.localPath, "shellPath" to entry.shellPath,
    "skillFilePath" to entry.skillFilePath, "shellSkillFilePath" to entry.shellSkillFilePath,
    "hasScripts" to entry.hasScripts, "hasReferences" to entry.hasReferences, "hasAssets" to entry.hasAssets,
    "hasEvals" to entry.hasEvals, "enabled" to entry.enabled, "source" to entry.source,
    "protectedSkill" to entry.protectedSkill, "installed" to entry.installed,
)

/** A channel argument as a string-keyed map (an empty map for anything else). */
internal fun Any?.toStringAnyMap(): Map<String, Any?> = MapExtensionsKt.mapArg(this)

/** The scheduled-task reminder's commands, handled by AssistsCoreManagerCallbackHandler. */
val AssistsCoreManager.commandScheduledTaskCancel: Int get() = 1
val AssistsCoreManager.commandScheduledTaskExecute: Int get() = 2

fun AssistsCoreManager.overlayCallback(command: Int): (Any?) -> Any? = AssistsCoreManagerCallbackHandler(this, command)

/**
 * A greeting for the start of a chat written by the model (or scene) asked for, default the
 * dispatch scene, from the memory records the UI passes ({date, time, content}).
 */
suspend fun AssistsCoreManager.inferMemoryGreeting(model: String?, records: List<Map<String, Any?>>?): String {
    val english = AppLocaleManager.isEnglish(context)
    val memories = records.orEmpty().mapNotNull { record ->
        listOf("date", "time", "content").mapNotNull { key -> record[key]?.toString()?.trim()?.takeIf { it.isNotEmpty() } }
            .joinToString(" ").takeIf { it.isNotEmpty() }
    }.take(20)
    val prompt = buildString {
        append(
            if (english) "Write one short, warm greeting for the user opening the chat, drawing on what you remember about them."
            else "请根据你对用户的记忆，写一句简短、温暖的开场问候。"
        )
        append('\n')
        append(if (english) "Memories:" else "记忆：")
        append('\n')
        memories.forEach { append("* ").append(it).append('\n') }
        if (memories.isEmpty()) append(if (english) "(none)\n" else "（暂无）\n")
        append(if (english) "Reply with the greeting only." else "只回复问候语。")
    }
    val targetModel = model?.trim()?.takeIf { it.isNotEmpty() } ?: "scene.dispatch.model"
    return HttpController.postLLMRequest(targetModel, prompt).trim()
}
