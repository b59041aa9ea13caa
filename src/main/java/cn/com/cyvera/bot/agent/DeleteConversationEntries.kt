/*
 * Deletes the stored agent entries of one conversation through its DAO. It fails with
 * IllegalStateException when there is no database.
 */
package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.database.DatabaseHelper

internal suspend fun deleteConversationEntries(conversationId: Long) {
    val database =
        DatabaseHelper.database ?: throw IllegalStateException("Database not initialized")
    database.agentConversationEntryDao().deleteByConversation(conversationId)
}
