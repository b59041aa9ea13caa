/*
 * Wraps optional reasoning and tool-call listeners so each event also sets a BooleanRef, shared
 * with the caller, recording that the current attempt produced output.
 */
package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.llm.AssistantToolCall
import kotlin.jvm.internal.Ref

internal class StreamTurnRetryCallbacks(
    private val attemptProducedOutput: Ref.BooleanRef,
    private val onReasoningUpdate: (suspend (String) -> Unit)?,
    private val onToolCallUpdate: (suspend (AssistantToolCall) -> Unit)?,
) {
    suspend fun onReasoning(text: String) {
        // Blank reasoning still reaches the listener but does not mark the attempt.
        if (text.isNotBlank()) {
            attemptProducedOutput.element = true
        }
        onReasoningUpdate?.invoke(text)
    }

    suspend fun onToolCall(call: AssistantToolCall) {
        attemptProducedOutput.element = true
        onToolCallUpdate?.invoke(call)
    }
}
