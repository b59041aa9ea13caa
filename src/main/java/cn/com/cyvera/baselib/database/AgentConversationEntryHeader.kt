package cn.com.cyvera.baselib.database

/** An entry without its payload, with the summary cut short by the query. */
data class AgentConversationEntryHeader(
    val id: Long,
    val conversationId: Long,
    val conversationMode: String?,
    val entryId: String?,
    val entryType: String?,
    val status: String?,
    val summary: String?,
    val createdAt: Long,
    val updatedAt: Long,
)
