/*
 * Runs a tool-calling loop against a streaming chat model and keeps one message list that grows
 * across rounds. Streaming updates reach the callback directly or through
 * AgentOrchestratorStreamTurnHandler. The handler shares run's visible-output flag through a
 * lambda and reads display names from the same registry. For each tool call, the callback gets its
 * input while the model streams, then start and complete events after the turn ends.
 */
package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.llm.ChatCompletionMessage
import cn.com.cyvera.baselib.llm.ChatCompletionRequest
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AgentOrchestrator(
    internal val toolRegistry: AgentToolRegistry
) {
    /**
     * Token counts for one model call; any of them may be null.
     */
    data class TurnUsage(
        val promptTokens: Int?,
        val completionTokens: Int?,
        val totalTokens: Int?,
        val cachedTokens: Int?,
        val cacheCreationTokens: Int?
    )

    /**
     * The run loop: the model is called with the conversation and the registry's tools; each tool
     * call it makes is run through the router and its result given back, until it answers without
     * calling a tool (or maxModelCalls calls were made). A failed model call ends the run with its
     * error.
     */
    suspend fun run(
        llmClient: HttpAgentLlmClient,
        router: AgentToolRouter,
        request: ChatCompletionRequest,
        callback: AgentCallback,
        maxModelCalls: Int = 32,
    ): AgentResult {
        /**
         * A copy, so the caller's list stays untouched; this copy grows with the assistant and
         * tool messages of each round.
         */
        val messages = request.messages.toMutableList()
        var hasVisibleOutput = false
        /**
         * Any content, non-blank thinking or tool call sets hasVisibleOutput, either through this
         * lambda or through the handler.
         */
        val turnHandler = AgentOrchestratorStreamTurnHandler({ hasVisibleOutput = true }, callback, this)
        repeat(maxModelCalls) {
            val response = try {
                llmClient.streamTurn(
                    request.copy(messages = messages.toList(), tools = toolRegistry.getToolsForModel(), stream = true),
                    onContentUpdate = { text ->
                        hasVisibleOutput = true
                        callback.onChatMessage(text, true)
                    },
                    onReasoningUpdate = turnHandler::onThinkingBlock,
                    onToolCallUpdate = turnHandler::onToolCallReady,
                )
            } catch (e: CancellationException) {
                // CancellationException is also an Exception, so it has to be caught first and
                // rethrown; otherwise coroutine cancellation would become an Error result.
                throw e
            } catch (e: Exception) {
                // A null message falls back to the class name, e.g. a bare IllegalStateException
                // reports "IllegalStateException".
                val message = e.message ?: e.javaClass.simpleName
                callback.onError(message)
                return AgentResult.Error(message, e)
            }
            val usage = llmClient.lastTurnUsage
            usage?.promptTokens?.let { callback.onPromptTokenUsageChanged(it, null) }
            if (response.toolCalls.isEmpty()) {
                val result = AgentResult.Success(
                    response = AgentFinalResponse(response.content),
                    outputKind = "text",
                    hasUserVisibleOutput = hasVisibleOutput,
                    latestPromptTokens = usage?.promptTokens,
                    completionTokens = usage?.completionTokens,
                    cachedTokens = usage?.cachedTokens,
                    cacheCreationTokens = usage?.cacheCreationTokens,
                    totalTokens = usage?.totalTokens,
                )
                callback.onComplete(result)
                return result
            }
            // The assistant message that carries the tool calls must come before their tool
            // results; empty reasoning is sent as null.
            messages += ChatCompletionMessage(
                role = "assistant",
                content = JsonPrimitive(response.content),
                toolCalls = response.toolCalls,
                reasoningContent = response.reasoning?.takeIf { it.isNotEmpty() },
            )
            for (call in response.toolCalls) {
                val name = call.function.name
                // Blank arguments become "{}". Invalid JSON, or a non-object such as "[1]", throws
                // inside runCatching and yields an empty object, so the call still runs.
                val arguments = runCatching { Json.parseToJsonElement(call.function.arguments.ifBlank { "{}" }) as JsonObject }
                    .getOrElse { JsonObject(emptyMap()) }
                callback.onToolCallStart(call.id, name, arguments)
                // Calls run one at a time, in the order the model gave them.
                val result = router.execute(call, arguments, callback)
                callback.onToolCallComplete(call.id, name, result)
                messages += ChatCompletionMessage(role = "tool", content = JsonPrimitive(result.modelContent()), toolCallId = call.id)
            }
        }
        /**
         * Reached only if every round made tool calls, e.g. 32 rounds by default; with
         * maxModelCalls of zero or less, no model call is made.
         */
        val message = "The agent stopped after $maxModelCalls model calls without an answer."
        callback.onError(message)
        return AgentResult.Error(message)
    }
}
