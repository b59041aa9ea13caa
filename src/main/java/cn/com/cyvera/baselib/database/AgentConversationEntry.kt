package cn.com.cyvera.baselib.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored item of a conversation's thread: entryType user_message, assistant_message, ui_card,
 * tool_event or stream_event, its display payload as JSON. id 0 lets Room assign one on insert.
 */
@Entity(tableName = "agent_conversation_entries")
data class AgentConversationEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val conversationId: Long,
    val conversationMode: String?,
    val entryId: String?,
    val entryType: String?,
    val status: String?,
    val summary: String?,
    val payloadJson: String?,
    @JvmField val createdAt: Long,
    val updatedAt: Long,
)
