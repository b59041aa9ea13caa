/*
 * Holds optional Anthropic message details for JSON serialization under snake_case keys; content
 * blocks stay as raw JSON.
 */
package cn.com.cyvera.baselib.llm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * Every field defaults to null, so decoding tolerates any missing key.
 */
@Serializable
data class AnthropicMessageProtocolState(
    @SerialName("source_model")
    val sourceModel: String? = null,
    @SerialName("content_blocks")
    val contentBlocks: JsonArray? = null,
    @SerialName("tool_result_is_error")
    val toolResultIsError: Boolean? = null
)
