package cn.com.cyvera.baselib.llm

import java.net.URI

/**
 * DeepSeek's official endpoint, and the request features each provider route accepts.
 */
object DeepSeekProvider {
    fun officialProfile(): ModelProviderProfile =
        ModelProviderProfile.official("deepseek-official", "DeepSeek", "https://api.deepseek.com", "deepseek")

    fun isOfficialBaseUrl(baseUrl: String?): Boolean =
        OfficialProviderUrlMatcher.matchesHttpsHostWithOptionalV1(baseUrl, "api.deepseek.com")

    /**
     * DeepSeek (its protocol or its official host) takes no prompt cache key and needs the
     * reasoning text replayed with tool calls; Anthropic routes replay thinking blocks; the
     * OpenAI host alone takes a chat prompt cache key.
     */
    fun requestCapabilities(protocolType: String?, baseUrl: String?, model: String?): ProviderRequestCapabilities {
        val deepSeek = protocolType == "deepseek" || isOfficialBaseUrl(baseUrl) ||
            model.orEmpty().lowercase().startsWith("deepseek")
        val openAiHost = runCatching { URI(baseUrl.orEmpty().trim()).host }.getOrNull()
            ?.equals("api.openai.com", ignoreCase = true) == true
        return ProviderRequestCapabilities(
            supportsChatPromptCacheKey = openAiHost,
            supportsExplicitAutoToolChoice = true,
            requiresReasoningContentForToolCalls = deepSeek,
            requiresAnthropicThinkingReplay = protocolType == "anthropic",
            supportsResponsesPromptCacheKey = !deepSeek,
            supportsResponsesParallelToolCalls = !deepSeek,
        )
    }
}
