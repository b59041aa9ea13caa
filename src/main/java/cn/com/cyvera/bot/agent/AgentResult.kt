/*
 * Outcome of an agent run: Success holds the final response, its output kind, whether the user
 * sees output, and optional token counts, while Error holds a message and an optional exception.
 */
package cn.com.cyvera.bot.agent

sealed class AgentResult {
    data class Success(
        val response: AgentFinalResponse,
        val outputKind: String,
        val hasUserVisibleOutput: Boolean,
        val latestPromptTokens: Int?,
        val promptTokenThreshold: Int? = null,
        val completionTokens: Int? = null,
        val cachedTokens: Int? = null,
        val cacheCreationTokens: Int? = null,
        val totalTokens: Int? = null
    ) : AgentResult()

    data class Error(
        val message: String,
        val exception: Exception? = null
    ) : AgentResult()
}
