package cn.com.cyvera.bot.agent

import android.content.Context
import cn.com.cyvera.baselib.database.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The chat history older versions kept in the messages table, one row per UI message with its
 * content as JSON, read once to import it into the conversation's entries.
 */
class LegacyConversationHistory(val context: Context) {
    /** The conversation's legacy messages as UI message maps, oldest first. */
    @Suppress("UNCHECKED_CAST")
    suspend fun load(conversationId: Long): List<Map<String, Any?>> = withContext(Dispatchers.IO) {
        (AgentDatabaseSuspendBlock(conversationId, 4).invoke(this) as List<Message>).map { message ->
            val content = AgentConversationHistorySupport.readMap(message.content)
            linkedMapOf(
                "id" to (message.messageId?.takeIf { it.isNotBlank() } ?: "legacy_${message.id}"),
                "type" to message.type,
                "user" to message.user,
                "content" to content.ifEmpty { mapOf("text" to message.content.orEmpty()) },
                "createdAt" to message.createdAt,
            )
        }
    }

    /**
     * Removes the conversation's legacy messages, which belong to whichever of modes the
     * conversation has, then runs afterClear.
     */
    suspend fun clear(conversationId: Long, modes: List<String>, afterClear: suspend CoroutineScope.() -> Unit) {
        if (modes.isEmpty()) return
        withContext(Dispatchers.IO) {
            AgentDatabaseSuspendBlock(conversationId, 5).invoke(this)
            afterClear()
        }
    }
}
