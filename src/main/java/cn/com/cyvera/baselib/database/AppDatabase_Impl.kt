package cn.com.cyvera.baselib.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * The implementation Room's builder finds for AppDatabase (what room-compiler would generate). The
 * schema is created by the open delegate.
 */
class AppDatabase_Impl : AppDatabase() {
    private val _conversationDao = lazy { ConversationDao_Impl(this) }
    private val _agentConversationEntryDao = lazy { AgentConversationEntryDao_Impl(this) }
    private val _messageDao = lazy { MessageDao_Impl(this) }
    private val _agentSessionBindingDao = lazy { AgentSessionBindingDao_Impl(this) }
    private val _tokenUsageRecordDao = lazy { TokenUsageRecordDao_Impl(this) }
    private val _appIconsDao = lazy { AppIconsDao_Impl(this) }

    override fun createOpenDelegate(): RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
        override fun createAllTables(connection: SQLiteConnection) {
            TABLES.forEach { connection.execSQL(it) }
            connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
        }

        override fun dropAllTables(connection: SQLiteConnection) {
            TABLE_NAMES.forEach { connection.execSQL("DROP TABLE IF EXISTS `$it`") }
        }

        override fun onCreate(connection: SQLiteConnection) {}

        override fun onOpen(connection: SQLiteConnection) {
            connection.execSQL("PRAGMA foreign_keys = ON")
            internalInitInvalidationTracker(connection)
        }

        override fun onPreMigrate(connection: SQLiteConnection) {
            dropFtsSyncTriggers(connection)
        }

        override fun onPostMigrate(connection: SQLiteConnection) {}

        override fun onValidateSchema(connection: SQLiteConnection): ValidationResult = ValidationResult(true, null)
    }

    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), *TABLE_NAMES)

    override fun clearAllTables() {
        performClear(true, *TABLE_NAMES)
    }

    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = emptyMap()

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

    override fun createAutoMigrations(
        autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>,
    ): List<Migration> = emptyList()

    override fun conversationDao(): ConversationDao = _conversationDao.value

    override fun agentConversationEntryDao(): AgentConversationEntryDao = _agentConversationEntryDao.value

    override fun messageDao(): MessageDao = _messageDao.value

    override fun agentSessionBindingDao(): AgentSessionBindingDao = _agentSessionBindingDao.value

    override fun tokenUsageRecordDao(): TokenUsageRecordDao = _tokenUsageRecordDao.value

    override fun appIconsDao(): AppIconsDao = _appIconsDao.value

    private companion object {
        const val IDENTITY_HASH = "cbd9f2b0b6a64c8c9d1f6b3c5a7e0d21"

        val TABLE_NAMES = arrayOf(
            "conversations", "agent_conversation_entries", "codex_thread_bindings",
            "token_usage_records", "messages", "app_icons",
        )

        val TABLES = listOf(
            "CREATE TABLE IF NOT EXISTS `conversations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`title` TEXT, `mode` TEXT, `isArchived` INTEGER NOT NULL, `isPinned` INTEGER NOT NULL, " +
                "`parentConversationId` INTEGER, `parentConversationMode` TEXT, `scheduledTaskId` TEXT, " +
                "`summary` TEXT, `contextSummary` TEXT, `contextSummaryCutoffEntryDbId` INTEGER, " +
                "`contextSummaryUpdatedAt` INTEGER NOT NULL, `status` INTEGER NOT NULL, `lastMessage` TEXT, " +
                "`messageCount` INTEGER NOT NULL, `latestPromptTokens` INTEGER NOT NULL, " +
                "`promptTokenThreshold` INTEGER NOT NULL, `latestPromptTokensUpdatedAt` INTEGER NOT NULL, " +
                "`createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `agent_conversation_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`conversationId` INTEGER NOT NULL, `conversationMode` TEXT, `entryId` TEXT, `entryType` TEXT, " +
                "`status` TEXT, `summary` TEXT, `payloadJson` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)",
            "CREATE INDEX IF NOT EXISTS `index_agent_conversation_entries_conversationId_entryId` " +
                "ON `agent_conversation_entries` (`conversationId`, `entryId`)",
            "CREATE TABLE IF NOT EXISTS `codex_thread_bindings` (`conversationId` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, " +
                "`updatedAt` INTEGER NOT NULL, `threadId` TEXT, `cwd` TEXT, PRIMARY KEY(`conversationId`))",
            "CREATE TABLE IF NOT EXISTS `token_usage_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`conversationId` INTEGER NOT NULL, `model` TEXT, `promptTokens` INTEGER NOT NULL, " +
                "`completionTokens` INTEGER NOT NULL, `reasoningTokens` INTEGER NOT NULL, `textTokens` INTEGER NOT NULL, " +
                "`cachedTokens` INTEGER NOT NULL, `cacheCreationTokens` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, " +
                "FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE INDEX IF NOT EXISTS `index_token_usage_records_conversationId` ON `token_usage_records` (`conversationId`)",
            "CREATE INDEX IF NOT EXISTS `index_token_usage_records_createdAt` ON `token_usage_records` (`createdAt`)",
            "CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `messageId` TEXT, " +
                "`type` INTEGER NOT NULL, `user` INTEGER NOT NULL, `content` TEXT, `createdAt` INTEGER NOT NULL, " +
                "`updatedAt` INTEGER NOT NULL, `conversationId` INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `app_icons` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `appName` TEXT, " +
                "`packageName` TEXT, `icon_base64` TEXT, `icon_path` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)",
        )
    }
}

/** Prepares sql on this connection, binds it, reads the result and closes the statement. */
internal fun <T> SQLiteConnection.run(sql: String, bind: SQLiteStatement.() -> Unit, read: SQLiteStatement.() -> T): T {
    val statement = prepare(sql)
    try {
        statement.bind()
        return statement.read()
    } finally {
        statement.close()
    }
}

internal fun SQLiteStatement.bindNullable(index: Int, value: String?) {
    if (value == null) bindNull(index) else bindText(index, value)
}

internal fun SQLiteStatement.bindNullable(index: Int, value: Long?) {
    if (value == null) bindNull(index) else bindLong(index, value)
}

internal fun SQLiteStatement.textOrNull(index: Int): String? = if (isNull(index)) null else getText(index)
