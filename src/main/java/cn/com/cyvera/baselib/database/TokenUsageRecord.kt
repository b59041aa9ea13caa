/*
 * Stores token counts spent in a conversation as rows of a Room table.
 */
package cn.com.cyvera.baselib.database

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Deleting a Conversation deletes its rows, and the indexes serve lookups by conversation and by
 * time.
 */
@Entity(
    tableName = "token_usage_records",
    foreignKeys = [
        ForeignKey(
            entity = Conversation::class,
            parentColumns = ["id"],
            childColumns = ["conversationId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["conversationId"]),
        Index(value = ["createdAt"])
    ]
)
/**
 * An id of 0 lets Room assign the key, and createdAt defaults to construction time in epoch
 * milliseconds.
 */
data class TokenUsageRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val conversationId: Long,
    val model: String?,
    val promptTokens: Int,
    val completionTokens: Int,
    val reasoningTokens: Int = 0,
    val textTokens: Int = 0,
    val cachedTokens: Int,
    val cacheCreationTokens: Int,
    val createdAt: Long = Date().time
)
