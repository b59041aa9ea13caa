package cn.com.cyvera.baselib.llm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * An OpenAI chat-completions request. The optional sampling and tool fields stay null (left out
 * of the JSON) unless set.
 */
@Serializable
data class ChatCompletionRequest(
    val model: String,
    val messages: List<ChatCompletionMessage>,
    val stream: Boolean = false,
    val tools: List<ChatCompletionTool> = emptyList(),
    @SerialName("tool_choice") val toolChoice: JsonElement? = null,
    @SerialName("parallel_tool_calls") val parallelToolCalls: Boolean? = null,
    val temperature: Double? = null,
    @SerialName("top_p") val topP: Double? = null,
    @SerialName("max_tokens") val maxTokens: Int? = null,
    @SerialName("max_completion_tokens") val maxCompletionTokens: Int? = null,
    @SerialName("prompt_cache_key") val promptCacheKey: String? = null,
)

/**
 * One chat message. content is a string or an array of parts (text, image_url); an assistant
 * message may carry tool calls, and a tool message names the call it answers.
 */
@Serializable
data class ChatCompletionMessage(
    val role: String,
    val content: JsonElement? = null,
    @SerialName("tool_calls") val toolCalls: List<AssistantToolCall>? = null,
    @SerialName("tool_call_id") val toolCallId: String? = null,
    @SerialName("reasoning_content") val reasoningContent: String? = null,
    val name: String? = null,
)

/** A tool offered to the model; type is always "function". */
@Serializable
data class ChatCompletionTool(
    val type: String = "function",
    val function: ChatCompletionFunction,
)
