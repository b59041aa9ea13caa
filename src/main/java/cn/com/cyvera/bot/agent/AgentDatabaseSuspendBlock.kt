/*
 * Runs one small suspend task picked by kind: kinds 0 and 3 only delay, and the rest read or
 * delete conversation data through DatabaseHelper's DAOs, keyed by packedArgs or, for kind 2, by
 * the argument.
 */
package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.database.DatabaseHelper

import kotlinx.coroutines.delay

// Kinds 0, 2 and 3 take a Long argument; the others take a CoroutineScope and use the captured id.
internal class AgentDatabaseSuspendBlock(val packedArgs: Long, val kind: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(arg: Any?): Any? = when (kind) {
        0, 3 -> {
            delay((arg as Number).toLong())
            Unit
        }
        1 -> {
            // Each database kind throws IllegalStateException while DatabaseHelper has no
            // database.
            val database = DatabaseHelper.database ?: error("Database not initialized")
            database.conversationDao().getById(packedArgs)
        }
        2 -> {
            val id = (arg as Number).toLong()
            val database = DatabaseHelper.database ?: error("Database not initialized")
            // Yields null both when no binding exists and when its threadId is null.
            database.agentSessionBindingDao().getByConversationId(id)?.threadId
        }
        4 -> {
            val database = DatabaseHelper.database ?: error("Database not initialized")
            database.messageDao().getMessagesByConversationId(packedArgs)
        }
        else -> {
            val database = DatabaseHelper.database ?: error("Database not initialized")
            database.messageDao().deleteMessagesByConversationId(packedArgs)
        }
    }
}
