package cn.com.cyvera.baselib.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import cn.com.cyvera.bot.mcp.McpServerManagerLambda1

/** MessageDao over MessageWriteAction, MessagePageQuery and McpServerManagerLambda1. */
@Suppress("UNCHECKED_CAST")
class MessageDao_Impl(private val __db: RoomDatabase) : MessageDao {
    @JvmField
    val __insertAdapterOfMessage = object : EntityInsertAdapter<Message>() {
        override fun createQuery() = "INSERT OR ABORT INTO `messages` ($COLUMNS) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: Message) = bindMessage(statement, entity)
    }

    @JvmField
    val __updateAdapterOfMessage = object : EntityDeleteOrUpdateAdapter<Message>() {
        override fun createQuery() = "UPDATE OR ABORT `messages` SET " +
            COLUMNS.split(",").joinToString(",") { "$it = ?" } + " WHERE `id` = ?"

        override fun bind(statement: SQLiteStatement, entity: Message) {
            bindMessage(statement, entity)
            statement.bindLong(9, entity.id)
        }
    }

    override suspend fun insert(message: Message): Long =
        performSuspending(__db, false, true, MessageWriteAction(this, message, 0)) as Long

    override suspend fun update(message: Message) {
        performSuspending(__db, false, true, MessageWriteAction(this, message, 1))
    }

    override suspend fun getById(id: Long): Message? =
        performSuspending(__db, true, false, McpServerManagerLambda1(id, 18)) as Message?

    override suspend fun deleteById(id: Long): Int =
        performSuspending(__db, false, true, McpServerManagerLambda1(id, 19)) as Int

    override suspend fun getMessagesPage(limit: Int, offset: Int): List<Message> =
        performSuspending(__db, true, false, MessagePageQuery(limit, offset)) as List<Message>

    override suspend fun getMessagesByConversationId(conversationId: Long): List<Message> =
        performSuspending(__db, true, false) { connection ->
            connection.run("SELECT $COLUMNS FROM messages WHERE conversationId = ? ORDER BY createdAt ASC, id ASC", { bindLong(1, conversationId) }) {
                val messages = ArrayList<Message>()
                while (step()) {
                    messages += Message(getLong(0), textOrNull(1), getLong(2).toInt(), getLong(3).toInt(), textOrNull(4), getLong(5), getLong(6), getLong(7))
                }
                messages
            }
        }

    override suspend fun deleteMessagesByConversationId(conversationId: Long): Int =
        performSuspending(__db, false, true) { connection ->
            connection.run("DELETE FROM messages WHERE conversationId = ?", { bindLong(1, conversationId) }) { changedRows(connection) }
        }

    private companion object {
        const val COLUMNS = "`id`,`messageId`,`type`,`user`,`content`,`createdAt`,`updatedAt`,`conversationId`"

        fun bindMessage(statement: SQLiteStatement, entity: Message) = with(statement) {
            bindLong(1, entity.id)
            bindNullable(2, entity.messageId)
            bindLong(3, entity.type.toLong())
            bindLong(4, entity.user.toLong())
            bindNullable(5, entity.content)
            bindLong(6, entity.createdAt)
            bindLong(7, entity.updatedAt)
            bindLong(8, entity.conversationId)
        }
    }
}
