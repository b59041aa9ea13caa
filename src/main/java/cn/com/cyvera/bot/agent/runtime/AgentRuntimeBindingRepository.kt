package cn.com.cyvera.bot.agent.runtime

import android.content.Context
import cn.com.cyvera.baselib.database.AgentSessionBinding
import cn.com.cyvera.baselib.database.DatabaseHelper

/** Which agent thread (ACP session) each conversation runs in, kept in the conversations database. */
class AgentRuntimeBindingRepository(context: Context) {
    private fun dao() = (DatabaseHelper.database ?: error("Database not initialized")).agentSessionBindingDao()

    suspend fun getBindingByThreadId(threadId: String): AgentSessionBinding? = dao().getByThreadId(threadId)

    suspend fun getBindingByConversationId(conversationId: Long): AgentSessionBinding? = dao().getByConversationId(conversationId)

    /** Binds the conversation to the thread, keeping when the binding was first made. */
    suspend fun bind(conversationId: Long, threadId: String, cwd: String?) {
        val now = System.currentTimeMillis()
        val createdAt = getBindingByConversationId(conversationId)?.createdAt ?: now
        dao().insert(AgentSessionBinding(conversationId, createdAt, now, threadId, cwd))
    }
}
