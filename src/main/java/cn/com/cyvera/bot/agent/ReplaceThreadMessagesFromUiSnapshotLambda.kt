/*
 * Checks a UI snapshot of thread messages, then replaces the stored thread for a conversation with
 * it. Removal IDs are accepted only when allowHistoryRemoval is set, and must not overlap the
 * snapshot's own IDs. Mode resolution, legacy import and replacement then run in that order, all
 * with the resolved mode.
 */
package cn.com.cyvera.bot.agent

import kotlinx.coroutines.CoroutineScope

internal class ReplaceThreadMessagesFromUiSnapshotLambda(
    private val repository: AgentConversationHistoryRepository,
    private val conversationId: Long,
    private val conversationMode: String,
    private val messages: List<Map<String, Any?>>,
    private val allowHistoryRemoval: Boolean,
    private val removedMessageIds: List<String>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // IDs without the flag are rejected rather than ignored; a null or empty list passes.
        if (!allowHistoryRemoval && !removedMessageIds.isNullOrEmpty()) {
            throw IllegalArgumentException("History removal was not requested")
        }
        val removedIds = if (!allowHistoryRemoval) {
            emptyList()
        } else {
            // With the flag set, null is an error but an empty list means nothing is removed.
            val requestedRemoved = removedMessageIds
                ?: throw IllegalArgumentException("History removal requires explicit message IDs")
            // Trimming before deduplication makes " a" and "a" one ID; a blank entry trims to
            // empty and fails the require.
            requestedRemoved.map { it.trim() }.toMutableSet().toList().also { ids ->
                require(ids.all { it.isNotEmpty() }) { "History removal IDs must not be empty" }
            }
        }
        // Entries with no or null "id" are skipped; removing "m1" while the snapshot holds id " m1
        // " throws below.
        val snapshotIds = messages
            .mapNotNull { it["id"]?.toString()?.trim() }
            .toSet()
        if (removedIds.any { it in snapshotIds }) {
            throw IllegalArgumentException(
                "A message cannot be removed and retained in the same snapshot"
            )
        }

        val normalizedMode =
            repository.resolveConversationMode(
                conversationId = conversationId,
                requestedMode = conversationMode
            )
        repository.importLegacyHistory(
            conversationId = conversationId,
            conversationMode = normalizedMode
        )
        repository.replaceStoredThreadMessages(
            conversationId = conversationId,
            conversationMode = normalizedMode,
            messages = messages,
            removedMessageIds = removedIds
        )
    }
}
