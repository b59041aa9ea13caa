/*
 * Describes one assistant tool call: an id plus the function it invokes.
 */
package cn.com.cyvera.baselib.llm

import kotlinx.serialization.Serializable

@Serializable
data class AssistantToolCall(
    val id: String,
    val type: String = "function",
    val function: AssistantToolCallFunction
)
