/*
 * Resolves the conversation mode and reads every display row for that conversation through
 * queryDisplayPage, one page at a time. It turns each row into a message map, projects it for
 * display and reorders the combined list at the end.
 */
package cn.com.cyvera.bot.agent

import androidx.room.withTransaction
import cn.com.cyvera.baselib.database.DatabaseHelper

/**
 * Load all messages for a conversation, reading the stored entries page by page.
 */
suspend fun listConversationMessages(
    repository: AgentConversationHistoryRepository,
    conversationId: Long,
    conversationMode: String,
    finalizeInterruptedEntries: Boolean,
): List<Map<String, Any?>> {
    val resolvedMode = repository.resolveConversationMode(conversationId, conversationMode)
    repository.importLegacyHistory(conversationId, resolvedMode)

    val allMessages = mutableListOf<Map<String, Any?>>()
    // Offset counts query rows, not messages. It moves by page.nextOffset even when mapNotNull
    // drops rows.
    var currentOffset = 0
    val pageSize = 16

    while (true) {
        val database = DatabaseHelper.database ?: error("Database not initialized")
        val page = database.withTransaction {
            queryDisplayPage(database, conversationId, resolvedMode, pageSize, currentOffset)
        }

        val pageEntries = page.entries
        // An empty page ends the loop even if the previous page reported more.
        if (pageEntries.isEmpty()) break

        val normalizedEntries =
            if (finalizeInterruptedEntries) repository.normalizeEntriesForDisplay(pageEntries)
            else pageEntries

        // Rows whose payload or projection comes back null are skipped. The boolean is true only
        // for the five listed modes.
        val messages = normalizedEntries.mapNotNull { entry ->
            repository.entryToMessagePayload(entry.entry, entry.fullPayloadFile)
        }.mapNotNull { message ->
            AgentHistoryDisplayProjection.normalize(
                message,
                resolvedMode in setOf("agent", "normal", "codex", "acp", "coding"),
            )
        }

        allMessages += messages
        currentOffset = page.nextOffset

        if (!page.hasMore) break
    }

    return ConversationSnapshotOrdering.sortForDisplay(allMessages)
}
