package cn.com.cyvera.baselib.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A message of the legacy chat history, kept per conversation until it is imported into the
 * conversation's entries.
 */
@Entity(tableName = "messages")
data class Message @JvmOverloads constructor(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val messageId: String?,
    val type: Int,
    val user: Int,
    val content: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val conversationId: Long = 0,
)
