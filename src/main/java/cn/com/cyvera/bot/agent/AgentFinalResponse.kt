package cn.com.cyvera.bot.agent

/** The answer a run ends with, and the tokens its last model call used where the provider told them. */
data class AgentFinalResponse(
    val content: String,
    val latestPromptTokens: Int? = null,
    val completionTokens: Int? = null,
    val cachedTokens: Int? = null,
    val cacheCreationTokens: Int? = null,
    val totalTokens: Int? = null,
    val promptTokenThreshold: Int? = null,
)
