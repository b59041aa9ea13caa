package cn.com.cyvera.baselib.database

/** The legacy messages table; AppDatabase_Impl supplies the implementation. */
interface MessageDao {
    suspend fun insert(message: Message): Long

    suspend fun update(message: Message)

    suspend fun getById(id: Long): Message?

    suspend fun deleteById(id: Long): Int

    /** Newest first. */
    suspend fun getMessagesPage(limit: Int, offset: Int): List<Message>

    /** Oldest first. */
    suspend fun getMessagesByConversationId(conversationId: Long): List<Message>

    suspend fun deleteMessagesByConversationId(conversationId: Long): Int
}
