package cn.com.cyvera.bot.agent.runtime

import android.util.Log
import cn.com.cyvera.bot.agent.AgentRuntimeErrorSupport
import com.renvalin.client.ClientSession
import com.renvalin.model.ContentBlock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

private suspend fun LocalAcpRuntime.prepareTurnJob(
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
        // Admission is decided under the lock, so a cancellation request arriving after
        // promptStart resolves either wins before promptStarted is set or sees it set.
        val admitted = synchronized(execution.lock) {
            if (execution.cancellationRequested) {
                false
            } else {
                execution.promptStarted = true
                true
            }
        }
        // Throwing here lands in the CancellationException handler, so a turn cancelled before
        // admission is finished as interrupted without sending the prompt.
        if (!admitted) throw CancellationException("ACP prompt cancelled before admission")
        acquireForegroundTurn(threadId, turnId)
        markTurnTiming(threadId, turnId, "prompt_sent")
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
        interrupted = true
    } catch (t: Throwable) {
        Log.e("LocalAcpRuntime", "ACP prompt failed", t)
        promptError = t
    } finally {
        // Two-argument remove drops the entry only while it still maps to this execution, leaving
        // a newer execution for the thread in place.
        promptExecutions.remove(threadId, execution)
        status = resolveTurnTerminalStatus(
            stopReason,
            cancelled,
            interrupted,
            promptError
        )
        // A throwable with a null message is still reported, by its class's simple name.
        errorMessage = promptError?.let { it.message ?: it.javaClass.simpleName }
        finishTurn(
            threadId = threadId,
            turnId = turnId,
            status = status,
            errorMessage = errorMessage
        )
        val failureKind = promptError?.let { AgentRuntimeErrorSupport.failureKind(it) }
        val metadata = linkedMapOf<String, Any?>(
            "status" to status,
            "stopReason" to stopReason,
            "error" to errorMessage,
            "failureKind" to failureKind,
            "completed" to true
        ).filterValues { it != null }
        // Completed in finally, so waiters always receive metadata, even on failure; null entries
        // are left out.
        completion.complete(metadata)
    }
}
