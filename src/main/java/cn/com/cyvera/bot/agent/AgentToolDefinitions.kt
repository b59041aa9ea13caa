package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.i18n.PromptLocale
import cn.com.cyvera.baselib.privileged.PrivilegedBackend
import cn.com.cyvera.baselib.privileged.PrivilegedProvider
import com.rk.terminal.runtime.TerminalDistribution
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The agent's built-in tools as the model is offered them: each entry is
 * `{"type": "function", "function": {name, displayName, toolType, description, postToolRule?, parameters}}`,
 * built by the schema holders (AgentToolDefinitions*Lambda*, AgentToolRouterLambda0).
 */
object AgentToolDefinitions {
    private fun tool(entry: (JsonObjectBuilder) -> Unit): JsonObject = buildJsonObject {
        put("type", "function")
        putJsonObject("function", entry)
    }

    /** Picks the text of the prompt locale: (zh, en) → the Chinese text for ZH_CN, else the English. */
    fun localizer(locale: PromptLocale): (String, String) -> String {
        val pick = AgentToolDefinitionsLambda54(0, locale)
        return { zh, en -> pick(zh, en) as String }
    }

    private val fileRead: (JsonObjectBuilder) -> Unit = {
        it.put("name", "file_read")
        it.put("displayName", "读取文件")
        it.put("toolType", "workspace")
        it.put("description", "读取 workspace 中的文本文件，可按起始行和行数读取。")
        it.putJsonObject("parameters", AgentToolDefinitionsLambda45(10))
    }

    private val fileWrite: (JsonObjectBuilder) -> Unit = {
        it.put("name", "file_write")
        it.put("displayName", "写入文件")
        it.put("toolType", "workspace")
        it.put("description", "在 workspace 中创建文件或写入完整文本内容，可追加写入。修改已有文件优先使用 file_edit。")
        it.put("postToolRule", "写入后等待结果，再决定是否继续读取验证。")
        it.putJsonObject("parameters", AgentToolDefinitionsLambda45(13))
    }

    /**
     * Workspace files, skills, context, schedules, alarms, calendar, music, the Android GUI task,
     * the terminal (named after the distribution in use), the browser, images and stickers.
     */
    fun staticTools(locale: PromptLocale, distribution: TerminalDistribution.Spec): List<JsonObject> {
        val entries: List<(JsonObjectBuilder) -> Unit> = listOf(
            AgentToolDefinitionsExternalSyntheticLambda19(0), fileRead, fileWrite, AgentToolDefinitionsLambda16(24),
        ) + (5..24).map { AgentToolDefinitionsExternalSyntheticLambda19(it) } +
            (1..7).map { AgentToolDefinitionsLambda45(it) } +
            listOf(AgentToolDefinitionsLambda16(0), AgentToolDefinitionsLambda16(14))
        return entries.map { entry ->
            val text = tool(entry).toString()
                .replace("{{OMNIBOT_TERMINAL_DISTRIBUTION_ID}}", distribution.id)
                .replace("{{OMNIBOT_TERMINAL_DISTRIBUTION}}", distribution.displayName)
            Json.parseToJsonElement(text).jsonObject
        }
    }

    /** memory_search, memory_write_daily, memory_upsert_longterm, memory_rollup_day and memory_load. */
    fun memoryTools(locale: PromptLocale): List<JsonObject> =
        (25..29).map { tool(AgentToolDefinitionsExternalSyntheticLambda19(it)) }

    fun subagentTools(locale: PromptLocale): List<JsonObject> = listOf(tool(AgentToolDefinitionsLambda45(0)))

    private fun backendName(backend: PrivilegedBackend, provider: PrivilegedProvider): String =
        if (provider == PrivilegedProvider.NONE) "none" else "${provider.name.lowercase()} (${backend.name.lowercase()})"

    /** The one-shot privileged action, its action enum being the backend's available actions. */
    fun androidPrivilegedActionTool(
        enumValues: List<String>,
        backend: PrivilegedBackend,
        locale: PromptLocale,
        provider: PrivilegedProvider,
    ): JsonObject {
        val localize = localizer(locale)
        val backendName = backendName(backend, provider)
        return tool {
            it.put("name", "android_privileged_action")
            it.put("displayName", localize("高权限操作", "Privileged Action"))
            it.put("toolType", "privileged")
            it.put(
                "description",
                localize(
                    "通过安卓高权限后端执行一个动作（设备状态、设置、应用管理或 shell.exec）。当前后端：$backendName。需要确认时由 ACP 客户端统一请求权限。",
                    "Run one action through the Android privileged backend (device state, settings, app management or shell.exec). Current backend: $backendName. When confirmation is needed, the standard ACP client boundary requests permission.",
                ),
            )
            it.put("postToolRule", localize("执行后先等待工具结果，再决定下一步。", "Wait for the tool result before deciding the next step."))
            it.putJsonObject("parameters", AgentToolDefinitionsPrivilegedActionSchema(localize, enumValues, 0))
        }
    }

    /** The persistent privileged shell session's tools (BrowserUseEngineFunction 3, 5, 6, 7), naming the backend. */
    private fun privilegedSessionTool(classId: Int, locale: PromptLocale, backend: PrivilegedBackend, provider: PrivilegedProvider): JsonObject =
        tool { BrowserUseEngineFunction(classId, AgentToolDefinitionsLambda54(0, locale), backendName(backend, provider))(it) }

    fun androidPrivilegedSessionStartTool(locale: PromptLocale, backend: PrivilegedBackend, provider: PrivilegedProvider) =
        privilegedSessionTool(3, locale, backend, provider)

    fun androidPrivilegedSessionReadTool(locale: PromptLocale, backend: PrivilegedBackend, provider: PrivilegedProvider) =
        privilegedSessionTool(5, locale, backend, provider)

    fun androidPrivilegedSessionExecTool(locale: PromptLocale, backend: PrivilegedBackend, provider: PrivilegedProvider) =
        privilegedSessionTool(6, locale, backend, provider)

    fun androidPrivilegedSessionStopTool(locale: PromptLocale, backend: PrivilegedBackend, provider: PrivilegedProvider) =
        privilegedSessionTool(7, locale, backend, provider)
}
