/*
 * Keeps local conversation history in step with a remote event cursor, alongside helpers that
 * parse conversation-list records and decide whether a run belongs to this client.
 * observeNaHistoryChanges loops until cancelled, loading a snapshot and passing its eventCursor to
 * syncNaHistoryEvents. That function calls sync, clears the shared failure counter and pauses.
 * Other exceptions raise the counter before a backoff delay, while cancellation is rethrown.
 */
package cn.com.cyvera.bot.agent.runtime

import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal val naInstallationLock = Any()

internal val naHistoryEventTypes: Set<String> =
    setOf(
        "conversation.updated",
        "conversation.deleted",
        "message.created",
        "item.updated",
        "run.updated",
        "run.started",
        "run.completed",
        "run.failed",
        "run.cancelled",
        "files.updated",
    )

/**
 * Returns null unless updatedAt parses as an ISO-8601 instant and messageCount is a number within
 * 0..Int.MAX_VALUE, so 3_000_000_000 yields null; a missing timestamp fails inside runCatching
 * too. lastMessage keeps at most 1000 characters.
 */
internal fun naConversationListMetadata(record: Map<String, Any?>): NaConversationListMetadata? {
    val updatedAtMs =
        runCatching { Instant.parse(record["updatedAt"] as? String).toEpochMilli() }
            .getOrNull()
            ?: return null
    val messageCount = (record["messageCount"] as? Number)?.toLong() ?: return null
    if (messageCount !in 0..Int.MAX_VALUE) return null
    return NaConversationListMetadata(updatedAtMs, messageCount.toInt(), (record["lastMessage"] as? String)?.take(1000))
}

internal fun naRunIsLocal(
    localRunPrefix: String?,
    run: Map<String, Any?>,
): Boolean {
    val localOrigin = localRunPrefix ?: return false
    // With prefix "p", a run is local if clientOriginId is "p", or if clientOriginId is absent and
    // clientMessageId starts with "p:", such as "p:42".
    return run["clientOriginId"] == localOrigin ||
        (
            run["clientOriginId"] == null &&
                (run["clientMessageId"] as? String)?.startsWith("$localOrigin:") == true
        )
}

internal suspend fun observeNaHistoryChanges(
    loadCursor: suspend () -> Map<String, Any?>,
    sync: suspend (afterCursor: Long, notify: Boolean) -> Unit,
    onRecovering: () -> Unit,
    onReady: () -> Unit,
    startupCursor: Long,
    reconnectBaseDelayMs: Long,
) {
    // Shared with syncNaHistoryEvents, which zeroes it after a sync succeeds.
    val failures = Ref.IntRef()
    while (true) {
        try {
            currentCoroutineContext().ensureActive()
            onRecovering()
            val snapshot = loadCursor()
            onRecovering()
            onReady()
            val eventCursor = (snapshot["eventCursor"] as? Number)?.toLong()
            // A missing or non-numeric cursor retries after three seconds without counting as a
            // failure.
            if (eventCursor == null) {
                delay(3_000)
                continue
            }
            coroutineScope {
                syncNaHistoryEvents(
                    targetCursor = eventCursor,
                    sync = sync,
                    startupCursor = startupCursor,
                    onRecovering = onRecovering,
                    loadCursor = loadCursor,
                    onReady = onReady,
                    failures = failures,
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            currentCoroutineContext().ensureActive()
            onRecovering()
            // Linear backoff, capped at four times the base delay.
            failures.element = (failures.element + 1).coerceAtMost(4)
            // With a 500 ms base, delays run 500, 1000, 1500, 2000, then stay at 2000.
            delay(failures.element * reconnectBaseDelayMs)
        }
    }
}

/**
 * One connected stretch of history sync: the event stream from the listed cursor runs until a
 * history event comes (the list changed), then waits startupCursor ms for a burst of events to
 * settle before the caller lists again. A stream that got this far resets the failure count.
 */
internal suspend fun syncNaHistoryEvents(
    targetCursor: Long,
    sync: suspend (afterCursor: Long, notify: Boolean) -> Unit,
    startupCursor: Long,
    onRecovering: () -> Unit,
    loadCursor: suspend () -> Map<String, Any?>,
    onReady: () -> Unit,
    failures: Ref.IntRef,
) {
    // The counter resets only if sync returns; a throw skips the reset and reaches the caller's
    // backoff.
    sync(targetCursor, true)
    failures.element = 0
    onRecovering()
    delay(startupCursor)
}
