package cn.com.cyvera.bot.agent.runtime

import kotlinx.serialization.json.JsonObject

/**
 * What differs in how an ACP agent is run: how a line of its stdout is read, the failure a prompt
 * response's _meta may carry, and the config adapter that writes its provider settings at launch.
 */
interface AcpHarnessAdapter {
    val id: String

    fun normalizeStdioLine(line: String): String = line

    fun promptFailure(meta: JsonObject?): String? = null

    val configAdapter: AgentConfigAdapter?
        get() = null
}

object AcpHarnessAdapters {
    private class Adapter(override val id: String, override val configAdapter: AgentConfigAdapter? = null) : AcpHarnessAdapter

    /** Agents that keep to ACP: a prompt response's stop reason says how the turn ended. */
    val standard: AcpHarnessAdapter = Adapter("standard")
    val codex: AcpHarnessAdapter = Adapter("codex", CodexConfigAdapter)
    val claudeCode: AcpHarnessAdapter = Adapter("claude-code")
    val kimiCode: AcpHarnessAdapter = Adapter("kimi-code", PiConfigAdapter.KIMI_CODE)
    val pi: AcpHarnessAdapter = Adapter("pi", PiConfigAdapter.PI)
    val openCode: AcpHarnessAdapter = Adapter("opencode")

    private val all = listOf(standard, codex, claudeCode, kimiCode, pi, openCode)

    /** The adapter of the id; standard for an unknown one. */
    fun forId(id: String?): AcpHarnessAdapter = all.firstOrNull { it.id == id?.trim() } ?: standard
}
