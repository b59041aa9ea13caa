/*
 * Reads one page of display messages for a conversation, at the limit and offset the caller
 * chooses, and returns it as a MessagePage.
 */
package cn.com.cyvera.bot.agent

import androidx.room.withTransaction
import cn.com.cyvera.baselib.database.DatabaseHelper

suspend fun listConversationMessagesPaged(
    repository: AgentConversationHistoryRepository,
    conversationId: Long,
    conversationMode: String,
    limit: Int,
    offset: Int,
): AgentConversationHistoryRepository.MessagePage {
    val resolvedMode = repository.resolveConversationMode(conversationId, conversationMode)
    repository.importLegacyHistory(conversationId, resolvedMode)
    val database = DatabaseHelper.database ?: error("Database not initialized")
    val page = database.withTransaction {
        queryDisplayPage(database, conversationId, resolvedMode, limit, offset)
    }
    // Unlike listConversationMessages, entries are always normalized here, with no flag to skip
    // it.
    val entries = repository.normalizeEntriesForDisplay(page.entries)
    val messages = entries.mapNotNull { item ->
        repository.entryToMessagePayload(item.entry, item.fullPayloadFile)
    }.mapNotNull { message ->
        AgentHistoryDisplayProjection.normalize(
            message,
            resolvedMode in setOf("agent", "normal", "codex", "acp", "coding"),
        )
    }
    // Sorting applies only within this page. nextOffset counts raw rows, so rows dropped above
    // still advance the caller's next offset.
    return AgentConversationHistoryRepository.MessagePage(
        page.nextOffset,
        ConversationSnapshotOrdering.sortForDisplay(messages),
        page.hasMore,
    )
}
