package cn.com.cyvera.baselib.llm

/**
 * One model provider the user set up (or a built-in official one). The API key and custom headers
 * are secrets: they live in the secret store, and toMap reports only whether they are set.
 */
data class ModelProviderProfile(
    @JvmField val id: String,
    @JvmField val name: String,
    val baseUrl: String = "",
    val apiKey: String = "",
    val customHeaders: Map<String, String> = emptyMap(),
    val sourceType: String = "custom",
    val protocolType: String = "openai_compatible",
    val wireApi: String = "chat_completions",
    val readOnly: Boolean = false,
    val ready: Boolean = true,
    val statusText: String? = null,
    val revision: Long = 0L,
) {
    /** A ChatGPT sign-in profile needs no API key; every other profile needs a base URL and a key. */
    fun isConfigured(): Boolean =
        baseUrl.isNotBlank() && (apiKey.isNotBlank() || sourceType == "chatgpt_oauth")

    fun toMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "name" to name,
        "baseUrl" to baseUrl,
        "hasApiKey" to apiKey.isNotBlank(),
        "customHeaderNames" to customHeaders.keys.toList(),
        "sourceType" to sourceType,
        "protocolType" to protocolType,
        "wireApi" to wireApi,
        "readOnly" to readOnly,
        "ready" to ready,
        "statusText" to statusText,
        "revision" to revision,
        "configured" to isConfigured(),
    )

    companion object {
        /** The template of a vendor's official endpoint: the user only adds an API key. */
        @JvmStatic
        fun official(id: String, name: String, baseUrl: String, protocolType: String) =
            ModelProviderProfile(id = id, name = name, baseUrl = baseUrl, sourceType = "official", protocolType = protocolType)
    }
}
