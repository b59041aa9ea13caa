package cn.com.cyvera.baselib.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import cn.com.cyvera.bot.mcp.McpServerManagerLambda1
import io.ktor.server.engine.ShutdownHookLambda

/** AgentSessionBindingDao over McpServerManagerLambda1, ShutdownHookLambda and the binding statements. */
@Suppress("UNCHECKED_CAST")
class AgentSessionBindingDao_Impl(private val __db: RoomDatabase) : AgentSessionBindingDao {
    @JvmField
    val __insertAdapterOfAgentSessionBinding = object : EntityInsertAdapter<AgentSessionBinding>() {
        override fun createQuery() =
            "INSERT OR REPLACE INTO `codex_thread_bindings` (`conversationId`,`createdAt`,`updatedAt`,`threadId`,`cwd`) VALUES (?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: AgentSessionBinding) = with(statement) {
            bindLong(1, entity.conversationId)
            bindLong(2, entity.createdAt)
            bindLong(3, entity.updatedAt)
            bindNullable(4, entity.threadId)
            bindNullable(5, entity.cwd)
        }
    }

    override suspend fun insert(binding: AgentSessionBinding) {
        performSuspending(__db, false, true, ShutdownHookLambda(2, this, binding))
    }

    override suspend fun getByConversationId(conversationId: Long): AgentSessionBinding? =
        performSuspending(__db, true, false, McpServerManagerLambda1(conversationId, 12)) as AgentSessionBinding?

    override suspend fun getByThreadId(threadId: String): AgentSessionBinding? =
        performSuspending(__db, true, false) { connection ->
            connection.run(
                "SELECT conversationId, createdAt, updatedAt, threadId, cwd FROM codex_thread_bindings WHERE threadId = ? LIMIT 1",
                { bindText(1, threadId) },
            ) { if (step()) AgentSessionBinding(getLong(0), getLong(1), getLong(2), textOrNull(3), textOrNull(4)) else null }
        }

    override suspend fun getByConversationIds(conversationIds: List<Long>): List<AgentSessionBinding> {
        val sql = StringBuilder("SELECT conversationId, createdAt, updatedAt, threadId, cwd FROM codex_thread_bindings WHERE conversationId IN (")
        appendPlaceholders(sql, conversationIds.size)
        sql.append(")")
        return performSuspending(__db, true, false, ShutdownHookLambda(3, sql.toString(), ArrayList<Long?>(conversationIds))) as List<AgentSessionBinding>
    }

    override suspend fun deleteByConversationId(conversationId: Long): Int =
        performSuspending(__db, false, true, McpServerManagerLambda1(conversationId, 13)) as Int
}
