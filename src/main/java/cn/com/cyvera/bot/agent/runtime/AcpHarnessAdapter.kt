package cn.com.cyvera.bot.agent.runtime

import kotlinx.serialization.json.JsonObject

/** What differs in how an ACP agent reports a turn: the failure a prompt response's _meta may carry. */
interface AcpHarnessAdapter {
    fun promptFailure(meta: JsonObject?): String? = null
}

object AcpHarnessAdapters {
    /** Agents that keep to ACP: a prompt response's stop reason says how the turn ended. */
    val standard: AcpHarnessAdapter = object : AcpHarnessAdapter {}
}
