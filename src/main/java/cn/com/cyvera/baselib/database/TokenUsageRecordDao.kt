package cn.com.cyvera.baselib.database

/** The token usage records; AppDatabase_Impl supplies the implementation. */
interface TokenUsageRecordDao {
    suspend fun insert(record: TokenUsageRecord): Long

    /** Oldest first. */
    suspend fun getRecordsByConversation(conversationId: Long): List<TokenUsageRecord>

    /** Records created at or after createdAt, oldest first. */
    suspend fun getRecordsSince(createdAt: Long): List<TokenUsageRecord>

    /** Token totals per model and week counted from origin, for records in [origin, end). */
    suspend fun getWeeklyBuckets(origin: Long, end: Long): List<TokenUsageBucket>
}
