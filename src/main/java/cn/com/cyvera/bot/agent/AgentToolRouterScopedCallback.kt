/*
 * Wraps another AgentCallback for use inside one tool call and forwards each event to it. Most
 * methods pass their arguments through unchanged. The three-argument onToolCallProgress fills in
 * the stored toolCallId, and the stored tool name unless scopeToolName is blank. The four-argument
 * onChatMessage and the two-argument onError always send isLoading as true.
 */
package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.baselib.llm.ChatCompletionMessage
import kotlinx.serialization.json.JsonObject

/**
 * callback receives every event. toolCallId and scopeToolName are read only by the three-argument
 * onToolCallProgress.
 */
internal class AgentToolRouterScopedCallback(
    private val callback: AgentCallback,
    private val toolCallId: String,
    private val scopeToolName: String,
) : AgentCallback {
    override suspend fun onChatMessage(message: String, isLoading: Boolean) = callback.onChatMessage(message, isLoading)
    /**
     * The caller's isLoading is replaced by true here, while the two-argument overload above
     * passes it through unchanged.
     */
    override suspend fun onChatMessage(message: String, isLoading: Boolean, replySeq: Double?, sentAt: Double?) {
        callback.onChatMessage(message, true, replySeq, sentAt)
    }
    override suspend fun onToolCallStart(toolName: String, arguments: JsonObject) {
        callback.onToolCallStart(toolName, arguments)
    }
    override suspend fun onToolCallStart(toolCallId: String, toolName: String, arguments: JsonObject) {
        callback.onToolCallStart(toolCallId, toolName, arguments)
    }
    override suspend fun onToolCallInput(toolCall: AssistantToolCall, rawHint: String?) {
        callback.onToolCallInput(toolCall, rawHint)
    }
    /**
     * Progress reported without an id is tagged with this wrapper's toolCallId. scopeToolName wins
     * unless it is blank: with scope "" and toolName "read", the forwarded name is "read".
     */
    override suspend fun onToolCallProgress(
        toolName: String,
        progress: String,
        extras: Map<String, Any?>,
    ) = callback.onToolCallProgress(toolCallId, scopeToolName.ifBlank { toolName }, progress, extras)

    /**
     * Unlike progress, completion keeps the caller's toolName and adds no id.
     */
    override suspend fun onToolCallComplete(
        toolName: String,
        result: ToolExecutionResult,
    ) = callback.onToolCallComplete(toolName, result)

    override suspend fun onToolReplayReady(
        toolName: String,
        assistantMessage: ChatCompletionMessage,
        observationMessage: ChatCompletionMessage,
    ) = callback.onToolReplayReady(toolName, assistantMessage, observationMessage)

    /**
     * As in the four-argument onChatMessage, isLoading is forced to true whatever the caller
     * passes.
     */
    override suspend fun onError(message: String, isLoading: Boolean) = callback.onError(message, true)
    override suspend fun onError(errorMessage: String) = callback.onError(errorMessage)
    override suspend fun onThinkingStart() = callback.onThinkingStart()
    override suspend fun onThinkingUpdate(thinking: String) = callback.onThinkingUpdate(thinking)
    override suspend fun onToolCallStart(toolCallId: String, toolName: String, arguments: JsonObject, extraSummary: String) {
        callback.onToolCallStart(toolCallId, toolName, arguments, extraSummary)
    }

    /**
     * The explicit id and name given here are forwarded as they are; the stored toolCallId and
     * scopeToolName are not used.
     */
    override suspend fun onToolCallProgress(
        toolCallId: String,
        toolName: String,
        progress: String,
        extras: Map<String, Any?>,
    ) = callback.onToolCallProgress(toolCallId, toolName, progress, extras)

    override suspend fun onToolCallComplete(
        toolCallId: String,
        toolName: String,
        result: ToolExecutionResult,
    ) = callback.onToolCallComplete(toolCallId, toolName, result)

    override suspend fun onPermissionRequired(missing: List<String>) = callback.onPermissionRequired(missing)
    override suspend fun onContextCompactionStateChanged(isCompacting: Boolean, latestPromptTokens: Int?, promptTokenThreshold: Int?) {
        callback.onContextCompactionStateChanged(isCompacting, latestPromptTokens, promptTokenThreshold)
    }

    override suspend fun onPromptTokenUsageChanged(latestPromptTokens: Int, promptTokenThreshold: Int?) {
        callback.onPromptTokenUsageChanged(latestPromptTokens, promptTokenThreshold)
    }

    override suspend fun onComplete(result: AgentResult.Success) = callback.onComplete(result)
}
