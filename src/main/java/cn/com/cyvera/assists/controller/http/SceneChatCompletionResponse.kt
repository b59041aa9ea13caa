package cn.com.cyvera.assists.controller.http

import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.baselib.llm.ModelSceneRegistry.ResponseParser

/**
 * The defaults let failure results skip content, but rawResponse must always be passed, even
 * as null.
 */
data class SceneChatCompletionResponse(
    val success: Boolean,
    val code: String,
    val message: String?,
    val parser: ResponseParser,
    val route: String?,
    val content: String = "",
    val reasoning: String? = "",
    val finishReason: String? = null,
    val toolCalls: List<AssistantToolCall> = emptyList(),
    val rawResponse: String?
)
