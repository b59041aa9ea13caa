/*
 * Waits for a remote run to finish while feeding each of its events to the notification projector,
 * then turns the final run record into the prompt's result map.
 */
package cn.com.cyvera.bot.agent.runtime

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun awaitPromptCompletion(
    runId: String,
    id: String,
    local: Long,
    reservation: String,
    runtime: NaCloudRuntime,
    connection: NaCloudConnection,
    promptContext: CoroutineContext,
    projector: AgentNotificationProjector,
): Map<String, Any?> {
    // Cancelling the prompt's coroutine makes ensureActive throw, which ends the wait on the next
    // tick.
    val run = awaitNaRun(
        runId = runId,
        fetchRun = { runtime.fetchNaRun(runId) },
        openEvents = { after, onEvent -> connection.openNaEvents(runtime, after, onEvent) },
        // Each step checks the prompt is still running on the session it was admitted under.
        onTick = {
            promptContext.ensureActive()
            connection.account?.requireSessionGeneration(connection.generation)
        },
        onItem = { item ->
            projector.handleEvent(
                context = promptContext,
                connection = connection,
                runtime = runtime,
                conversationId = local,
                sessionId = id,
                turnId = reservation,
                event = item,
            )
        },
    )
    // The sessionId and threadId keys both carry id; a "completed" status maps to "end_turn",
    // "cancelled" stays as it is, and any other or missing status becomes "error".
    return mapOf(
        "sessionId" to id,
        "threadId" to id,
        "conversationId" to local,
        "turnId" to reservation,
        "stopReason" to when (run["status"]) {
            "completed" -> "end_turn"
            "cancelled" -> "cancelled"
            else -> "error"
        },
        "error" to run["error"],
    )
}
