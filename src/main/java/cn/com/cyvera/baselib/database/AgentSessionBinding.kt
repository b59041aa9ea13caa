package cn.com.cyvera.baselib.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The agent thread (and its working directory) a conversation runs in. */
@Entity(tableName = "codex_thread_bindings")
data class AgentSessionBinding(
    @PrimaryKey val conversationId: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val threadId: String?,
    val cwd: String?,
)
