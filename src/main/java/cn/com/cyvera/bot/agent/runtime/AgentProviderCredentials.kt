package cn.com.cyvera.bot.agent.runtime

import cn.com.cyvera.baselib.llm.OpenAiWireApi

/**
 * Defaults describe an OpenAI-compatible provider using API-key authentication, without namespace
 * tools.
 */
data class AgentProviderCredentials(
    val baseUrl: String,
    val apiKey: String,
    val wireApi: String,
    val customHeaders: Map<*, *> = emptyMap<Any?, Any?>(),
    val protocolType: String = "openai_compatible",
    val supportsNamespaceTools: Boolean = false,
    val authentication: AgentProviderAuthentication =
        AgentProviderAuthentication.API_KEY
) {
    /**
     * True only for HOST_MANAGED authentication; any other value reads as false.
     */
    val isHostManaged: Boolean
        get() = authentication == AgentProviderAuthentication.HOST_MANAGED
}

/** The credentials as engines take them: base URL without a trailing slash, key and protocol trimmed, wire API normalised. */
fun AgentProviderCredentials.normalized(): AgentProviderCredentials = copy(
    baseUrl = baseUrl.trim().trimEnd('/'),
    apiKey = apiKey.trim(),
    wireApi = OpenAiWireApi.normalize(wireApi),
    protocolType = protocolType.trim().lowercase(),
)
