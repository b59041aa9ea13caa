package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.baselib.llm.ChatCompletionMessage
import kotlinx.serialization.json.JsonObject

/**
 * What an agent run reports while it goes: the answer's text as it streams, thinking, tool calls
 * and their results, errors, token use, and the final result. Each report is optional to handle.
 */
interface AgentCallback {
    suspend fun onChatMessage(message: String, isLoading: Boolean) {}

    suspend fun onChatMessage(message: String, isLoading: Boolean, replySeq: Double?, sentAt: Double?) {}

    suspend fun onToolCallStart(toolName: String, arguments: JsonObject) {}

    suspend fun onToolCallStart(toolCallId: String, toolName: String, arguments: JsonObject) {}

    suspend fun onToolCallStart(toolCallId: String, toolName: String, arguments: JsonObject, extraSummary: String) {}

    suspend fun onToolCallInput(toolCall: AssistantToolCall, rawHint: String?) {}

    suspend fun onToolCallProgress(toolName: String, progress: String, extras: Map<String, Any?>) {}

    suspend fun onToolCallProgress(toolCallId: String, toolName: String, progress: String, extras: Map<String, Any?>) {}

    suspend fun onToolCallComplete(toolName: String, result: ToolExecutionResult) {}

    suspend fun onToolCallComplete(toolCallId: String, toolName: String, result: ToolExecutionResult) {}

    suspend fun onToolReplayReady(toolName: String, assistantMessage: ChatCompletionMessage, observationMessage: ChatCompletionMessage) {}

    suspend fun onError(message: String, isLoading: Boolean) {}

    suspend fun onError(errorMessage: String) {}

    suspend fun onThinkingStart() {}

    suspend fun onThinkingUpdate(thinking: String) {}

    suspend fun onPermissionRequired(missing: List<String>) {}

    suspend fun onContextCompactionStateChanged(isCompacting: Boolean, latestPromptTokens: Int?, promptTokenThreshold: Int?) {}

    suspend fun onPromptTokenUsageChanged(latestPromptTokens: Int, promptTokenThreshold: Int?) {}

    suspend fun onComplete(result: AgentResult.Success) {}
}
