/*
 * Runs one prompt turn over an ACP client session and turns its events into runtime state.
 * `prepareTurnJob` waits for a start signal and admits the prompt under the execution lock. It
 * then collects the session's prompt flow, recording the stop reason, cancellation and errors in
 * local variables through callbacks. On every exit path its finally block finishes the turn and
 * completes the caller's deferred with status metadata. `handleEvent` handles a single event: it
 * forwards session updates, and for the prompt response it records the stop reason, persists token
 * usage and emits a usage notification.
 */
package cn.com.cyvera.bot.agent.runtime

import android.util.Log
import cn.com.cyvera.baselib.database.TokenUsageRecord
import cn.com.cyvera.bot.agent.AgentRuntimeErrorSupport
import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.common.Event
import com.agentclientprotocol.model.ContentBlock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

internal object PrepareTurnJob {

    /**
     * Handles one ACP event of a prompt turn.
     * Returns true for session updates and false once the prompt response has been processed.
     */
    suspend fun handleEvent(
        runtime: LocalAcpRuntime,
        threadId: String,
        turnId: String,
        connection: AcpRuntimeConnection,
        promptResponseReceived: Ref.BooleanRef,
        stopReason: Ref.ObjectRef<String>,
        adapter: AcpHarnessAdapter,
        attribution: AcpPromptUsageAttribution?,
        identity: AcpTurnIdentity,
        failure: Ref.ObjectRef<Throwable?>,
        event: Event
    ): Boolean {
        return when (event) {
            is Event.SessionUpdateEvent -> {
                runtime.handleSessionUpdate(threadId, turnId, event.update, connection)
                true
            }
            is Event.PromptResponseEvent -> {
                promptResponseReceived.element = true
                // The enum constant's name is lowercased, so a constant named END_TURN becomes
                // "end_turn"; a harness-reported failure below replaces it with "error".
                stopReason.element = event.response.stopReason.name.lowercase()
                // A failure message from the adapter also fills the shared failure ref, so the
                // caller sees an error even though the response arrived normally.
                adapter.promptFailure(event.response._meta as? JsonObject)?.let { failureMessage ->
                    stopReason.element = "error"
                    failure.element = IllegalStateException(failureMessage)
                }
                val usage = event.response.usage
                val usageRecord = attribution?.let {
                    val now = System.currentTimeMillis()
                    // Usage is persisted only when attribution and usage both exist and the agent
                    // id is not the excluded one; otherwise no record is written.
                    if (it.agentId != "xiaowan-acp" && usage != null) {
                        val conversationId = it.conversationId
                        // A missing or non-positive conversation id yields no record, because the
                        // record must belong to a stored conversation.
                        if (conversationId == null || conversationId <= 0L) return@let null
                        // Each count is clamped to 0..Int.MAX_VALUE before the Int conversion, so
                        // negative or oversized values cannot wrap around.
                        val inputTokens = usage.inputTokens.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                        val outputTokens = usage.outputTokens.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                        val cacheReadTokens = (usage.cachedReadTokens ?: 0L).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                        val cacheWriteTokens = (usage.cachedWriteTokens ?: 0L).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                        // Prompt tokens are the input plus both cache counts, summed as Long and
                        // then clamped; for example, 100 input, 50 cache read and 10 cache write
                        // give 160.
                        val promptTokens = (inputTokens.toLong() + cacheReadTokens + cacheWriteTokens)
                            .coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                        // A response reporting zero prompt and zero output tokens writes nothing.
                        if (promptTokens == 0 && outputTokens == 0) {
                            return@let null
                        }
                        TokenUsageRecord(
                            conversationId = conversationId,
                            model = it.model,
                            promptTokens = promptTokens,
                            completionTokens = outputTokens,
                            cachedTokens = cacheReadTokens,
                            cacheCreationTokens = cacheWriteTokens,
                            createdAt = now,
                        )
                    } else {
                        null
                    }
                }
                usageRecord?.let {
                    // NonCancellable lets the write finish even if the collecting coroutine is
                    // cancelled meanwhile, and the IO dispatcher keeps the write off the caller's
                    // thread.
                    withContext(NonCancellable + Dispatchers.IO) {
                        runtime.recordConversationTokenUsage(it)
                    }
                }
                val messageId = runtime.lastAssistantMessageIds[identity]?.value
                // Empty assistant message chunk that carries the turn's token usage in _meta
                val turnUsageUpdate = usage?.let {
                    val cacheReadTokens = it.cachedReadTokens ?: 0L
                    val cacheWriteTokens = it.cachedWriteTokens ?: 0L
                    // Unlike the persisted record, these values are neither clamped nor converted
                    // to Int; the same 100/50/10 example still gives 160 here.
                    val totalInputTokens = it.inputTokens + cacheReadTokens + cacheWriteTokens
                    val turnUsage = linkedMapOf<String, Any?>(
                        "ctx" to totalInputTokens,
                        "in" to totalInputTokens,
                        "out" to it.outputTokens,
                        "cache" to cacheReadTokens,
                        "totalInputTokens" to totalInputTokens,
                        "uncachedInputTokens" to it.inputTokens,
                        "cacheReadTokens" to cacheReadTokens,
                        "cacheWriteTokens" to cacheWriteTokens,
                        "promptTokens" to totalInputTokens,
                        "completionTokens" to it.outputTokens,
                        "totalTokens" to it.totalTokens,
                    )
                    val frame = linkedMapOf<String, Any?>(
                        "sessionUpdate" to "agent_message_chunk",
                        "content" to mapOf("type" to "text", "text" to ""),
                        "_meta" to mapOf(
                            "cn.com.cyvera.agent" to mapOf(
                                "usage" to mapOf("turnUsage" to turnUsage)
                            )
                        ),
                    )
                    // The messageId ties the usage chunk to the last assistant message of this
                    // turn identity, when one is known.
                    if (messageId != null) {
                        frame["messageId"] = messageId
                    }
                    frame
                }
                // A notification goes out only when the response carried usage, whether or not a
                // record was persisted.
                if (turnUsageUpdate != null) {
                    runtime.emitAcpNotification(
                        threadId,
                        turnUsageUpdate,
                        threadId,
                        turnId,
                        connection = connection
                    )
                }
                Log.i("LocalAcpRuntime", "ACP prompt response for turn=$turnId stopReason=${stopReason.element}")
                false
            }
        }
    }
}

/**
 * Callers can await `completion` for the terminal metadata; `promptStart` gates when the prompt is
 * sent.
 */
internal suspend fun LocalAcpRuntime.prepareTurnJob(
    promptStart: CompletableDeferred<Unit>,
    execution: AcpPromptExecution,
    threadId: String,
    turnId: String,
    session: ClientSession,
    blocks: List<ContentBlock>,
    args: Map<String, Any?>,
    completion: CompletableDeferred<Map<String, Any?>>,
    activeConnection: AcpRuntimeConnection,
    promptHarnessAdapter: AcpHarnessAdapter?,
    usageAttribution: AcpPromptUsageAttribution?,
    turnIdentity: AcpTurnIdentity?,
) {
    var status: String? = null
    var errorMessage: String? = null
    var stopReason: String? = null
    var cancelled = false
    // Set when the job itself is cancelled while waiting for or running the prompt.
    var interrupted = false
    var promptError: Throwable? = null
    try {
        promptStart.await()
        // Checking the cancel request and marking the prompt as started under one lock means a
        // concurrent cancel either sees promptStarted set or stops the prompt from being sent.
        val admitted = synchronized(execution.lock) {
            if (execution.cancellationRequested) {
                false
            } else {
                execution.promptStarted = true
                true
            }
        }
        if (!admitted) throw CancellationException("ACP prompt cancelled before admission")
        acquireForegroundTurn(threadId, turnId)
        markTurnTiming(threadId, turnId, "prompt_sent")
        // The flow completes once the prompt finishes, and the callbacks write the local state
        // that the finally block reads.
        session.prompt(blocks, promptMeta(args))
            .onEach { event ->
                handlePromptEvent(
                    threadId = threadId,
                    turnId = turnId,
                    event = event,
                    activeConnection = activeConnection,
                    setCancelled = { cancelled = it },
                    setStopReason = { stopReason = it },
                    promptHarnessAdapter = promptHarnessAdapter,
                    usageAttribution = usageAttribution,
                    identity = turnIdentity,
                    onPromptError = { error -> promptError = error }
                )
            }
            .collect()
    } catch (e: CancellationException) {
        // The cancellation is not rethrown, so the finally block reports an interrupted turn
        // instead of propagating the exception.
        interrupted = true
    } catch (t: Throwable) {
        Log.e("LocalAcpRuntime", "ACP prompt failed", t)
        promptError = t
    } finally {
        // The two-argument remove drops the entry only while it still maps to this execution,
        // leaving a newer execution for the thread in place.
        promptExecutions.remove(threadId, execution)
        status = resolveTurnTerminalStatus(
            stopReason,
            cancelled,
            interrupted,
            promptError
        )
        // If the error has no message, its simple class name is used instead, so a recorded error
        // always has some text.
        errorMessage = promptError?.let { it.message ?: it.javaClass.simpleName }
        finishTurn(
            threadId = threadId,
            turnId = turnId,
            status = status,
            errorMessage = errorMessage
        )
        val failureKind = promptError?.let { AgentRuntimeErrorSupport.failureKind(it) }
        // filterValues drops null entries, so absent stop reasons or errors are omitted;
        // "completed" is always present.
        val metadata = linkedMapOf<String, Any?>(
            "status" to status,
            "stopReason" to stopReason,
            "error" to errorMessage,
            "failureKind" to failureKind,
            "completed" to true
        ).filterValues { it != null }
        // Completing inside finally releases anyone awaiting the turn on success, error or
        // cancellation alike.
        completion.complete(metadata)
    }
}
