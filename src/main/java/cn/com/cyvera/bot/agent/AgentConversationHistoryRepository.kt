package cn.com.cyvera.bot.agent

import androidx.room.withTransaction
import cn.com.cyvera.baselib.database.AgentConversationEntry
import cn.com.cyvera.baselib.database.Conversation
import cn.com.cyvera.baselib.database.DatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AgentConversationHistoryRepository {
    data class PromptSeed(
        val historyMessages: MutableList<AgentHistoryData>,
    )

    data class MessagePage(
        val messages: ArrayList<AgentHistoryData>,
        val hasMore: Boolean,
        val nextOffset: Int,
    )

    data class ContextCompactionCandidate(
        val conversation: Conversation,
        val entriesToCompact: List<AgentConversationEntry>,
        val cutoffEntryDbId: Long,
    )

    suspend fun clearConversationMessages(
        conversationId: Long,
        conversationMode: String = "agent",
    ) = withContext(Dispatchers.IO) {
        val effectiveConversationMode = canonicalConversationMode(conversationMode)
        val database = DatabaseHelper.database ?: error("Database not initialized")
        /**
         * Deleting under every mode candidate, clearing the summary and refreshing metadata share
         * one transaction, so a failure leaves the conversation unchanged.
         */
        database.withTransaction {
            for (mode in conversationModeCandidates(effectiveConversationMode)) {
                (DatabaseHelper.database ?: error("Database not initialized"))
                    .agentConversationEntryDao()
                    .deleteByConversation(conversationId, mode)
            }
            (DatabaseHelper.database ?: error("Database not initialized"))
                .conversationDao()
                .clearContextSummary(conversationId)
            // Runs after the deletes so the metadata reflects the emptied history.
            refreshConversationMetadata(conversationId)
        }
    }

    suspend fun copyConversationHistory(
        sourceConversationId: Long,
        targetConversationId: Long,
    ): Int = withContext(Dispatchers.IO) {
        // Copying a conversation onto itself would duplicate every entry, so it copies nothing and
        // returns 0.
        if (sourceConversationId == targetConversationId) {
            return@withContext 0
        }
        val sourceEntries = conversationModeCandidates("agent").flatMap { mode ->
            (DatabaseHelper.database ?: error("Database not initialized"))
                .agentConversationEntryDao()
                .getEntries(sourceConversationId, mode)
        }
        // Stream events are transient; keep one copy of each entry in stored order.
        val entries = sourceEntries
            .filter { it.entryType != "stream_event" }
            .distinctBy { it.entryId }
            .sortedWith(compareBy<AgentConversationEntry> { it.createdAt }.thenBy { it.id })
        // With nothing to copy, the target's rows and metadata stay untouched.
        if (entries.isEmpty()) {
            return@withContext 0
        }
        // Every copy is stored under the canonical agent mode, whichever mode it was read from.
        val targetMode = canonicalConversationMode("agent")
        entries.forEach { entry ->
            (DatabaseHelper.database ?: error("Database not initialized"))
                .agentConversationEntryDao()
                .insert(
                    entry.copy(
                        id = 0L,
                        conversationId = targetConversationId,
                        conversationMode = targetMode,
                    )
                )
        }
        // Metadata is refreshed once, after all inserts.
        refreshConversationMetadata(targetConversationId)
        // The return value is the number of entries inserted.
        entries.size
    }
}
