package cn.com.cyvera.bot.agent.runtime

import android.content.Context

/**
 * The ACP agents the app knows. The built-in agent ("xiaowan-acp", run in-process) is always
 * there; the agents installed in the terminal come with the other runtimes' issue.
 */
class AcpAgentProfileStore(context: Context? = null) {
    fun list(): List<AcpAgentProfile> = listOf(XIAOWAN)

    fun get(agentId: String): AcpAgentProfile? = list().firstOrNull { it.id == agentId.trim() }

    /** The agents offered, and the ids of agents no longer offered (the tree retires none yet). */
    class Catalog(val profiles: List<AcpAgentProfile>, val retiredAgentIds: Set<String>)

    val catalog: Catalog get() = Catalog(list(), emptySet())

    companion object {
        const val XIAOWAN_AGENT_ID = "xiaowan-acp"

        val XIAOWAN = AcpAgentProfile(XIAOWAN_AGENT_ID, "Xiaowan", "", emptyList(), builtIn = true)
    }
}
