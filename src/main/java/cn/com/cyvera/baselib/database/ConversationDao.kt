package cn.com.cyvera.baselib.database

/** The conversations table; AppDatabase_Impl supplies the implementation. */
interface ConversationDao {
    suspend fun insert(conversation: Conversation): Long

    suspend fun update(conversation: Conversation)

    suspend fun getById(id: Long): Conversation?

    /** Returns the number of rows removed; the conversation's token usage records go with it. */
    suspend fun deleteById(id: Long): Int

    suspend fun clearContextSummary(id: Long)

    /** Archives every unarchived conversation last updated before updatedBefore. */
    suspend fun archiveInactiveBefore(updatedBefore: Long): Int

    suspend fun listConversations(
        offset: Int,
        limit: Int,
        mode: String?,
        archivedOnly: Boolean,
        includeArchived: Boolean,
    ): List<Conversation>

    suspend fun updatePromptTokenUsage(conversationId: Long, promptTokens: Int, updatedAt: Long)

    suspend fun updatePromptTokenThreshold(conversationId: Long, promptTokenThreshold: Int, updatedAt: Long)

    /** Compare-and-set on contextSummaryUpdatedAt: 1 when written, 0 when another write came first. */
    suspend fun updateContextSummary(
        conversationId: Long,
        summary: String?,
        cutoffEntryDbId: Long,
        updatedAt: Long,
        expectedContextSummaryUpdatedAt: Long,
    ): Int

    suspend fun updateMessageState(conversationId: Long, lastMessage: String?, messageCount: Int, updatedAt: Long)

    /** One row per user message created in [start, end). */
    suspend fun listConversationActivity(start: Long, end: Long): List<ConversationActivityRow>
}
