package cn.com.cyvera.baselib.llm

/**
 * One model a provider lists, with what is known of its modalities, limits and reasoning modes;
 * unknown capabilities stay null.
 */
data class ProviderModelOption(
    val id: String,
    val displayName: String? = null,
    val inputModalities: List<String>? = null,
    val outputModalities: List<String>? = null,
    val supportedReasoningLevels: List<String> = emptyList(),
    val defaultReasoningLevel: String? = null,
    val reasoning: Boolean? = null,
    val reasoningCanDisable: Boolean? = null,
    val reasoningDefaultEnabled: Boolean? = null,
    val reasoningSupportsAdaptive: Boolean? = null,
    val reasoningWireFormat: String? = null,
    val reasoningEffortSupported: Boolean? = null,
    val reasoningContentRequired: Boolean? = null,
    val contextLimit: Int? = null,
    val outputLimit: Int? = null,
    val attachment: Boolean? = null,
) {
    fun toMap(): Map<String, Any?> = linkedMapOf<String, Any?>(
        "id" to id,
        "displayName" to (displayName ?: id),
        "inputModalities" to inputModalities,
        "outputModalities" to outputModalities,
        "supportedReasoningLevels" to supportedReasoningLevels,
        "defaultReasoningLevel" to defaultReasoningLevel,
        "reasoning" to reasoning,
        "reasoningCanDisable" to reasoningCanDisable,
        "reasoningDefaultEnabled" to reasoningDefaultEnabled,
        "contextLimit" to contextLimit,
        "outputLimit" to outputLimit,
    ).filterValues { it != null }
}
