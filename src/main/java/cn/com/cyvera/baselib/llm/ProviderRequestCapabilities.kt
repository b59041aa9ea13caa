package cn.com.cyvera.baselib.llm

/**
 * All flags except supportsVisionInput are required; leaving vision out gives null, not false.
 */
data class ProviderRequestCapabilities(
    val supportsChatPromptCacheKey: Boolean,
    val supportsExplicitAutoToolChoice: Boolean,
    val requiresReasoningContentForToolCalls: Boolean,
    val requiresAnthropicThinkingReplay: Boolean,
    val supportsResponsesPromptCacheKey: Boolean,
    val supportsResponsesParallelToolCalls: Boolean,
    /**
     * Provider-level support for multimodal vision input, or null when not specified.
     */
    val supportsVisionInput: Boolean? = null
)
