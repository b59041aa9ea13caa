package cn.com.cyvera.baselib.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getTotalChangedRows
import androidx.room.util.appendPlaceholders
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import cn.com.cyvera.bot.mcp.McpServerManagerLambda1
import io.ktor.server.engine.ShutdownHookLambda

/** AgentConversationEntryDao over the AgentConversationEntryDao_Impl$$ExternalSyntheticLambda* statements. */
@Suppress("UNCHECKED_CAST")
class AgentConversationEntryDao_Impl(private val __db: RoomDatabase) : AgentConversationEntryDao() {
    override val db: RoomDatabase get() = __db

    @JvmField
    val __insertAdapterOfAgentConversationEntry = object : EntityInsertAdapter<AgentConversationEntry>() {
        override fun createQuery() = "INSERT OR REPLACE INTO `agent_conversation_entries` ($COLUMNS) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: AgentConversationEntry) = with(statement) {
            bindLong(1, entity.id)
            bindLong(2, entity.conversationId)
            bindNullable(3, entity.conversationMode)
            bindNullable(4, entity.entryId)
            bindNullable(5, entity.entryType)
            bindNullable(6, entity.status)
            bindNullable(7, entity.summary)
            bindNullable(8, entity.payloadJson)
            bindLong(9, entity.createdAt)
            bindLong(10, entity.updatedAt)
        }
    }

    override suspend fun insert(entry: AgentConversationEntry): Long =
        performSuspending(__db, false, true, ShutdownHookLambda(1, this, entry)) as Long

    override suspend fun getEntries(conversationId: Long, conversationMode: String): List<AgentConversationEntry> =
        performSuspending(__db, true, false) { connection ->
            connection.run(
                "SELECT $COLUMNS FROM agent_conversation_entries WHERE conversationId = ? AND conversationMode = ? ORDER BY createdAt ASC, id ASC",
                { bindLong(1, conversationId); bindNullable(2, conversationMode) },
            ) {
                val entries = ArrayList<AgentConversationEntry>()
                while (step()) {
                    entries += AgentConversationEntry(
                        getLong(0), getLong(1), textOrNull(2), textOrNull(3), textOrNull(4),
                        textOrNull(5), textOrNull(6), textOrNull(7), getLong(8), getLong(9),
                    )
                }
                entries
            }
        }

    override suspend fun getByEntryId(conversationId: Long, conversationMode: String, entryId: String): AgentConversationEntrySlice? =
        performSuspending(
            __db, true, false,
            `AgentConversationEntryDao_Impl$$ExternalSyntheticLambda5`(conversationId, conversationMode, entryId),
        ) as AgentConversationEntrySlice?

    override suspend fun readTextChunk(id: Long, fromSummary: Boolean, start: Long): ByteArray? =
        performSuspending(__db, true, false, `AgentConversationEntryDao_Impl$$ExternalSyntheticLambda14`(start, id, fromSummary)) as ByteArray?

    override suspend fun getThreadEntriesDescPage(
        conversationId: Long,
        conversationMode: String,
        afterId: Long,
        limit: Int,
        offset: Int,
    ): List<AgentConversationEntrySlice> = performSuspending(
        __db, true, false,
        `AgentConversationEntryDao_Impl$$ExternalSyntheticLambda16`(conversationId, conversationMode, afterId, limit, offset),
    ) as List<AgentConversationEntrySlice>

    override suspend fun getToolEventHeadersAfter(conversationId: Long, afterId: Long): List<AgentConversationEntryHeader> =
        performSuspending(__db, true, false, ConversationQuery(1, conversationId, afterId)) as List<AgentConversationEntryHeader>

    override suspend fun getLatestUpdatedHeader(conversationId: Long): AgentConversationEntryHeader? =
        performSuspending(__db, true, false, McpServerManagerLambda1(conversationId, 6)) as AgentConversationEntryHeader?

    override suspend fun getLatestHeader(conversationId: Long): AgentConversationEntryHeader? =
        performSuspending(__db, true, false, McpServerManagerLambda1(conversationId, 10)) as AgentConversationEntryHeader?

    override suspend fun getEarliestHeader(conversationId: Long): AgentConversationEntryHeader? =
        performSuspending(__db, true, false, McpServerManagerLambda1(conversationId, 11)) as AgentConversationEntryHeader?

    override suspend fun getSummaryPreview(id: Long): String? =
        performSuspending(__db, true, false, McpServerManagerLambda1(id, 8)) as String?

    override suspend fun countEntries(conversationId: Long): Int? =
        performSuspending(__db, true, false, McpServerManagerLambda1(conversationId, 9)) as Int?

    override suspend fun finishRunningToolEvent(
        id: Long,
        status: String?,
        summary: String?,
        updatedAt: Long,
        expectedUpdatedAt: Long,
    ): Int = performSuspending(
        __db, false, true,
        `AgentConversationEntryDao_Impl$$ExternalSyntheticLambda18`(updatedAt, id, expectedUpdatedAt, status, summary),
    ) as Int

    override suspend fun existsProtectedEntryInList(
        conversationId: Long,
        modes: List<String>,
        entryIds: List<String>,
        maxDbId: Long,
    ): Boolean {
        val sql = entryListSql("SELECT EXISTS(SELECT 1 FROM agent_conversation_entries", modes.size, entryIds.size, " AND id <= ?)")
        return performSuspending(
            __db, true, false,
            `AgentConversationEntryDao_Impl$$ExternalSyntheticLambda12`(sql, conversationId, modes, modes.size, entryIds, entryIds.size, maxDbId),
        ) == true
    }

    override suspend fun deleteByEntryIdList(conversationId: Long, modes: List<String>, entryIds: List<String>): Int {
        val sql = entryListSql("DELETE FROM agent_conversation_entries", modes.size, entryIds.size, "")
        return performSuspending(
            __db, false, true,
            `AgentConversationEntryDao_Impl$$ExternalSyntheticLambda11`(sql, conversationId, modes, modes.size, entryIds),
        ) as Int
    }

    override suspend fun deleteByConversation(conversationId: Long): Int =
        performSuspending(__db, false, true, McpServerManagerLambda1(conversationId, 7)) as Int

    override suspend fun deleteByConversation(conversationId: Long, conversationMode: String): Int =
        performSuspending(__db, false, true) { connection ->
            connection.run(
                "DELETE FROM agent_conversation_entries WHERE conversationId = ? AND conversationMode = ?",
                { bindLong(1, conversationId); bindNullable(2, conversationMode) },
            ) { changedRows(connection) }
        }

    override suspend fun getStreamEventConversationIds(): List<Long> = performSuspending(__db, true, false) { connection ->
        connection.run("SELECT DISTINCT conversationId FROM agent_conversation_entries WHERE entryType = 'stream_event'", {}) {
            val ids = ArrayList<Long>()
            while (step()) ids += getLong(0)
            ids
        }
    }

    override suspend fun deleteStreamEvents(): Int = performSuspending(__db, false, true) { connection ->
        connection.run("DELETE FROM agent_conversation_entries WHERE entryType = 'stream_event'", {}) { changedRows(connection) }
    }

    override suspend fun getThreadEntriesAsc(conversationId: Long, conversationMode: String): List<AgentConversationEntry> =
        performInTransactionSuspending(
            __db, `AgentConversationEntryDao_Impl$$ExternalSyntheticLambda5`(this, conversationId, conversationMode) as suspend () -> Any?,
        ) as List<AgentConversationEntry>

    // The transaction's body reads 16 rows a page, the only page size callers use.
    override suspend fun getThreadEntriesDescPaged(
        conversationId: Long,
        conversationMode: String,
        pageSize: Int,
        limit: Int,
        afterId: Long,
    ): List<AgentConversationEntry> = performInTransactionSuspending(
        __db, `AgentConversationEntryDao_Impl$$ExternalSyntheticLambda8`(this, conversationId, conversationMode, limit, afterId) as suspend () -> Any?,
    ) as List<AgentConversationEntry>

    private companion object {
        /** head, restricted to one conversation, a list of modes and a list of entry ids, then tail. */
        fun entryListSql(head: String, modeCount: Int, entryIdCount: Int, tail: String): String {
            val sql = StringBuilder(head).append(" WHERE conversationId = ? AND conversationMode IN (")
            appendPlaceholders(sql, modeCount)
            sql.append(") AND entryId IN (")
            appendPlaceholders(sql, entryIdCount)
            return sql.append(")").append(tail).toString()
        }

        const val COLUMNS = "`id`,`conversationId`,`conversationMode`,`entryId`,`entryType`,`status`,`summary`,`payloadJson`,`createdAt`,`updatedAt`"
    }
}

/** Steps a write statement and returns the rows it changed. */
internal fun SQLiteStatement.changedRows(connection: SQLiteConnection): Int {
    step()
    return getTotalChangedRows(connection)
}
