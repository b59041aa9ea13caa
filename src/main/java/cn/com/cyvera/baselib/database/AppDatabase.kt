package cn.com.cyvera.baselib.database

import androidx.room.Database
import androidx.room.RoomDatabase

/** The app's Room database of conversations, their entries and usage; DatabaseHelper opens it. */
@Database(
    entities = [
        Conversation::class, AgentConversationEntry::class, AgentSessionBinding::class,
        TokenUsageRecord::class, Message::class, AppIcons::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun conversationDao(): ConversationDao

    abstract fun agentConversationEntryDao(): AgentConversationEntryDao

    abstract fun messageDao(): MessageDao

    abstract fun agentSessionBindingDao(): AgentSessionBindingDao

    abstract fun tokenUsageRecordDao(): TokenUsageRecordDao

    abstract fun appIconsDao(): AppIconsDao
}
