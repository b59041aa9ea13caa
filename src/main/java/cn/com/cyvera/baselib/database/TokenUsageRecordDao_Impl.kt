package cn.com.cyvera.baselib.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import cn.com.cyvera.bot.mcp.McpServerManagerLambda1
import io.ktor.server.engine.ShutdownHookLambda

/** TokenUsageRecordDao over McpServerManagerLambda1, ConversationQuery and the record statements. */
@Suppress("UNCHECKED_CAST")
class TokenUsageRecordDao_Impl(private val __db: RoomDatabase) : TokenUsageRecordDao {
    @JvmField
    val __insertAdapterOfTokenUsageRecord = object : EntityInsertAdapter<TokenUsageRecord>() {
        override fun createQuery() = "INSERT OR ABORT INTO `token_usage_records` ($COLUMNS) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: TokenUsageRecord) = with(statement) {
            bindLong(1, entity.id)
            bindLong(2, entity.conversationId)
            bindNullable(3, entity.model)
            bindLong(4, entity.promptTokens.toLong())
            bindLong(5, entity.completionTokens.toLong())
            bindLong(6, entity.reasoningTokens.toLong())
            bindLong(7, entity.textTokens.toLong())
            bindLong(8, entity.cachedTokens.toLong())
            bindLong(9, entity.cacheCreationTokens.toLong())
            bindLong(10, entity.createdAt)
        }
    }

    override suspend fun insert(record: TokenUsageRecord): Long =
        performSuspending(__db, false, true, ShutdownHookLambda(6, this, record)) as Long

    override suspend fun getRecordsByConversation(conversationId: Long): List<TokenUsageRecord> =
        performSuspending(__db, true, false) { connection ->
            connection.run("SELECT $COLUMNS FROM token_usage_records WHERE conversationId = ? ORDER BY createdAt ASC, id ASC", { bindLong(1, conversationId) }) {
                val records = ArrayList<TokenUsageRecord>()
                while (step()) {
                    records += TokenUsageRecord(
                        getLong(0), getLong(1), textOrNull(2), getLong(3).toInt(), getLong(4).toInt(),
                        getLong(5).toInt(), getLong(6).toInt(), getLong(7).toInt(), getLong(8).toInt(), getLong(9),
                    )
                }
                records
            }
        }

    override suspend fun getRecordsSince(createdAt: Long): List<TokenUsageRecord> =
        performSuspending(__db, true, false, McpServerManagerLambda1(createdAt, 20)) as List<TokenUsageRecord>

    override suspend fun getWeeklyBuckets(origin: Long, end: Long): List<TokenUsageBucket> =
        performSuspending(__db, true, false, ConversationQuery(2, origin, end)) as List<TokenUsageBucket>

    private companion object {
        const val COLUMNS = "`id`,`conversationId`,`model`,`promptTokens`,`completionTokens`,`reasoningTokens`," +
            "`textTokens`,`cachedTokens`,`cacheCreationTokens`,`createdAt`"
    }
}
