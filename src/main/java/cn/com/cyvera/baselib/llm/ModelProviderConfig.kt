/*
 * Holds one provider endpoint's settings and maps them for display, reporting the secrets only as
 * set or unset.
 */
package cn.com.cyvera.baselib.llm

/**
 * Every field has a default, so an empty instance has source "none", type "custom" and the
 * "chat_completions" wire API. toMap treats a whitespace-only key as unset.
 */
data class ModelProviderConfig(
    val id: String = "",
    val name: String = "",
    val baseUrl: String = "",
    val apiKey: String = "",
    val customHeaders: Map<String, String> = emptyMap(),
    val source: String = "none",
    val providerType: String = "custom",
    val readOnly: Boolean = false,
    val ready: Boolean = true,
    val statusText: String? = null,
    val wireApi: String = "chat_completions"
) {
    /** What Flutter shows: the key and headers are secrets, so only whether they are set. */
    fun toMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "name" to name,
        "baseUrl" to baseUrl,
        "hasApiKey" to apiKey.isNotBlank(),
        "customHeaderNames" to customHeaders.keys.toList(),
        "source" to source,
        "providerType" to providerType,
        "readOnly" to readOnly,
        "ready" to ready,
        "statusText" to statusText,
        "wireApi" to wireApi,
    )
}
