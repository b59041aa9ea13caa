package cn.com.cyvera.baselib.database

/** The thread bindings of conversations; AppDatabase_Impl supplies the implementation. */
interface AgentSessionBindingDao {
    suspend fun insert(binding: AgentSessionBinding)

    suspend fun getByConversationId(conversationId: Long): AgentSessionBinding?

    suspend fun getByThreadId(threadId: String): AgentSessionBinding?

    suspend fun getByConversationIds(conversationIds: List<Long>): List<AgentSessionBinding>

    suspend fun deleteByConversationId(conversationId: Long): Int
}
