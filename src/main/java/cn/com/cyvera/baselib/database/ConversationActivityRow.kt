package cn.com.cyvera.baselib.database

/** One user message of a conversation at the time it counts for, with the thread it is bound to. */
data class ConversationActivityRow(
    val id: Long,
    val createdAt: Long,
    val mode: String?,
    val threadId: String?,
)
