package cn.com.cyvera.baselib.database

import android.content.Context
import androidx.room.Room

/** Holds the app's database, which the Application opens with init. */
object DatabaseHelper {
    @Volatile
    var database: AppDatabase? = null
        private set

    fun init(context: Context) {
        database?.close()
        database = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "app_database").build()
    }

    private fun requireDatabase(): AppDatabase = database ?: throw IllegalStateException("Database not initialized")

    suspend fun insertAppIcon(appName: String, packageName: String, iconBase64: String, iconPath: String): Long {
        val now = System.currentTimeMillis()
        return requireDatabase().appIconsDao().insert(AppIcons(0, appName, packageName, iconBase64, iconPath, now, now))
    }

    /**
     * Stores a compaction summary only while the conversation's summary revision is still
     * expectedRevision; false when it moved on.
     */
    suspend fun commitConversationContextCheckpoint(
        conversationId: Long,
        summary: String,
        cutoffEntryDbId: Long,
        expectedRevision: Long,
        updatedAt: Long,
    ): Boolean = requireDatabase().conversationDao()
        .updateContextSummary(conversationId, summary, cutoffEntryDbId, updatedAt, expectedRevision) == 1

    suspend fun getTokenUsageWeeklyBuckets(origin: Long, end: Long): List<TokenUsageBucket> =
        requireDatabase().tokenUsageRecordDao().getWeeklyBuckets(origin, end)
}
