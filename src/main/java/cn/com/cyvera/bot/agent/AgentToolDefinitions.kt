package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.i18n.PromptLocale
import cn.com.cyvera.baselib.privileged.PrivilegedBackend
import cn.com.cyvera.baselib.privileged.PrivilegedProvider
import com.rk.terminal.runtime.TerminalDistribution
import kotlinx.serialization.json.JsonObject

/**
 * The agent's core tool definitions (OpenAI function format). The plugin host's surface only: the
 * definitions are built with the tool catalog (the agent tools' issue); until then the groups are
 * empty and the single tools are empty objects, which carry no name.
 */
object AgentToolDefinitions {
    fun staticTools(locale: PromptLocale, distribution: TerminalDistribution.Spec): List<JsonObject> = emptyList()

    fun memoryTools(locale: PromptLocale): List<JsonObject> = emptyList()

    fun subagentTools(locale: PromptLocale): List<JsonObject> = emptyList()

    fun androidPrivilegedActionTool(
        actions: List<String>,
        backend: PrivilegedBackend,
        locale: PromptLocale,
        provider: PrivilegedProvider,
    ): JsonObject = JsonObject(emptyMap())

    fun androidPrivilegedSessionStartTool(locale: PromptLocale, backend: PrivilegedBackend, provider: PrivilegedProvider): JsonObject = JsonObject(emptyMap())

    fun androidPrivilegedSessionExecTool(locale: PromptLocale, backend: PrivilegedBackend, provider: PrivilegedProvider): JsonObject = JsonObject(emptyMap())

    fun androidPrivilegedSessionReadTool(locale: PromptLocale, backend: PrivilegedBackend, provider: PrivilegedProvider): JsonObject = JsonObject(emptyMap())

    fun androidPrivilegedSessionStopTool(locale: PromptLocale, backend: PrivilegedBackend, provider: PrivilegedProvider): JsonObject = JsonObject(emptyMap())
}
