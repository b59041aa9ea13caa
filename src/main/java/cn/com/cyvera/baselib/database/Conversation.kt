package cn.com.cyvera.baselib.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One conversation of the chat list. id 0 lets Room assign one on insert. contextSummary with its
 * cutoff entry id is the compacted history; contextSummaryUpdatedAt is its revision.
 */
@Entity(tableName = "conversations")
data class Conversation(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String? = null,
    val mode: String? = null,
    val isArchived: Boolean = false,
    val isPinned: Boolean = false,
    val parentConversationId: Long? = null,
    val parentConversationMode: String? = null,
    val scheduledTaskId: String? = null,
    val summary: String? = null,
    val contextSummary: String? = null,
    val contextSummaryCutoffEntryDbId: Long? = null,
    val contextSummaryUpdatedAt: Long = 0,
    val status: Int = 0,
    val lastMessage: String? = null,
    val messageCount: Int = 0,
    val latestPromptTokens: Int = 0,
    val promptTokenThreshold: Int = 0,
    val latestPromptTokensUpdatedAt: Long = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
)
