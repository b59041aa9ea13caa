/*
 * Receives streamed thinking and tool-call updates for AgentOrchestrator, marks that visible
 * output exists, and forwards the updates to the callback.
 */
package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.llm.AssistantToolCall

internal class AgentOrchestratorStreamTurnHandler(
    private val onVisibleOutput: () -> Any,
    private val callback: AgentCallback,
    private val orchestrator: AgentOrchestrator
) {
    suspend fun onThinkingBlock(block: String) {
        // Blank blocks are dropped before the flag is set.
        if (block.isBlank()) return
        // Marks that the turn has produced output the user can see.
        onVisibleOutput()
        // e.g. " a\r\nb\r " becomes "a\nb".
        val cleaned = block.replace("\r\n", "\n").replace("\r", "\n").trim()
        callback.onThinkingUpdate(cleaned)
    }

    suspend fun onToolCallReady(call: AssistantToolCall) {
        onVisibleOutput()
        // The callback is shown the tool's type from the registry, not its raw name.
        val displayToolName = orchestrator.toolRegistry.runtimeDescriptor(call.function.name).toolType
        callback.onToolCallInput(call, displayToolName)
    }
}
