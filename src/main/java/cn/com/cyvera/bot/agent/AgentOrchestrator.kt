package cn.com.cyvera.bot.agent

class AgentOrchestrator(
    internal val toolRegistry: AgentToolRegistry
) {
    /**
     * Each count is nullable, so a missing figure stays distinct from zero.
     */
    data class TurnUsage(
        val promptTokens: Int?,
        val completionTokens: Int?,
        val totalTokens: Int?,
        val cachedTokens: Int?,
        val cacheCreationTokens: Int?
    )
}
