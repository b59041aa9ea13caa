package cn.com.cyvera.baselib.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import cn.com.cyvera.bot.mcp.McpServerManagerLambda1

/** ConversationDao over the statements of ConversationAction, the query classes and McpServerManagerLambda1. */
class ConversationDao_Impl(private val __db: RoomDatabase) : ConversationDao {
    @JvmField
    val __insertAdapterOfConversation = object : EntityInsertAdapter<Conversation>() {
        override fun createQuery() = "INSERT OR ABORT INTO `conversations` ($COLUMNS) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: Conversation) = bindConversation(statement, entity)
    }

    @JvmField
    val __updateAdapterOfConversation = object : EntityDeleteOrUpdateAdapter<Conversation>() {
        override fun createQuery() = "UPDATE OR ABORT `conversations` SET " +
            COLUMNS.split(",").joinToString(",") { "$it = ?" } + " WHERE `id` = ?"

        override fun bind(statement: SQLiteStatement, entity: Conversation) {
            bindConversation(statement, entity)
            statement.bindLong(21, entity.id)
        }
    }

    override suspend fun insert(conversation: Conversation): Long =
        performSuspending(__db, false, true, ConversationAction(this, conversation, 0)) as Long

    override suspend fun update(conversation: Conversation) {
        performSuspending(__db, false, true, ConversationAction(this, conversation, 1))
    }

    override suspend fun getById(id: Long): Conversation? =
        performSuspending(__db, true, false, McpServerManagerLambda1(id, 15)) as Conversation?

    override suspend fun deleteById(id: Long): Int =
        performSuspending(__db, false, true, McpServerManagerLambda1(id, 17)) as Int

    override suspend fun clearContextSummary(id: Long) {
        performSuspending(__db, false, true, McpServerManagerLambda1(id, 16))
    }

    override suspend fun archiveInactiveBefore(updatedBefore: Long): Int =
        performSuspending(__db, false, true, McpServerManagerLambda1(updatedBefore, 14)) as Int

    @Suppress("UNCHECKED_CAST")
    override suspend fun listConversations(
        offset: Int,
        limit: Int,
        mode: String?,
        archivedOnly: Boolean,
        includeArchived: Boolean,
    ): List<Conversation> = performSuspending(
        __db, true, false, ConversationListQuery(limit, offset, mode, archivedOnly, includeArchived),
    ) as List<Conversation>

    override suspend fun updatePromptTokenUsage(conversationId: Long, promptTokens: Int, updatedAt: Long) {
        performSuspending(__db, false, true, ConversationTokenUpdate(promptTokens, 0, updatedAt, conversationId))
    }

    override suspend fun updatePromptTokenThreshold(conversationId: Long, promptTokenThreshold: Int, updatedAt: Long) {
        performSuspending(__db, false, true, ConversationTokenUpdate(promptTokenThreshold, 1, updatedAt, conversationId))
    }

    override suspend fun updateContextSummary(
        conversationId: Long,
        summary: String?,
        cutoffEntryDbId: Long,
        updatedAt: Long,
        expectedContextSummaryUpdatedAt: Long,
    ): Int = performSuspending(
        __db, false, true,
        UpdateContextSummary(summary, cutoffEntryDbId, updatedAt, conversationId, expectedContextSummaryUpdatedAt),
    ) as Int

    override suspend fun updateMessageState(conversationId: Long, lastMessage: String?, messageCount: Int, updatedAt: Long) {
        performSuspending(__db, false, true, UpdateConversationMessage(updatedAt, lastMessage, conversationId, messageCount))
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun listConversationActivity(start: Long, end: Long): List<ConversationActivityRow> =
        performSuspending(__db, true, false, ConversationQuery(0, start, end)) as List<ConversationActivityRow>

    private companion object {
        const val COLUMNS = "`id`,`title`,`mode`,`isArchived`,`isPinned`,`parentConversationId`," +
            "`parentConversationMode`,`scheduledTaskId`,`summary`,`contextSummary`,`contextSummaryCutoffEntryDbId`," +
            "`contextSummaryUpdatedAt`,`status`,`lastMessage`,`messageCount`,`latestPromptTokens`," +
            "`promptTokenThreshold`,`latestPromptTokensUpdatedAt`,`createdAt`,`updatedAt`"

        fun bindConversation(statement: SQLiteStatement, entity: Conversation) = with(statement) {
            bindLong(1, entity.id)
            bindNullable(2, entity.title)
            bindNullable(3, entity.mode)
            bindBoolean(4, entity.isArchived)
            bindBoolean(5, entity.isPinned)
            bindNullable(6, entity.parentConversationId)
            bindNullable(7, entity.parentConversationMode)
            bindNullable(8, entity.scheduledTaskId)
            bindNullable(9, entity.summary)
            bindNullable(10, entity.contextSummary)
            bindNullable(11, entity.contextSummaryCutoffEntryDbId)
            bindLong(12, entity.contextSummaryUpdatedAt)
            bindLong(13, entity.status.toLong())
            bindNullable(14, entity.lastMessage)
            bindLong(15, entity.messageCount.toLong())
            bindLong(16, entity.latestPromptTokens.toLong())
            bindLong(17, entity.promptTokenThreshold.toLong())
            bindLong(18, entity.latestPromptTokensUpdatedAt)
            bindLong(19, entity.createdAt)
            bindLong(20, entity.updatedAt)
        }
    }
}
