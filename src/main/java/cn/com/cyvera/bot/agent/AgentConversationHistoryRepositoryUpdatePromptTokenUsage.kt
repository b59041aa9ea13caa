/*
 * Writes a conversation's prompt token count and update time on the IO dispatcher, with negative
 * counts stored as zero.
 */
package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.database.DatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AgentConversationHistoryRepository.updatePromptTokenUsage(
  conversationId: Long,
  promptTokens: Int,
  updatedAt: Long
) {
  withContext(Dispatchers.IO) {
    // Throws IllegalStateException when the database was never set up, before any write is tried.
    val database = checkNotNull(DatabaseHelper.database) { "Database not initialized" }
    database.conversationDao().updatePromptTokenUsage(
      conversationId = conversationId,
      promptTokens = promptTokens.coerceAtLeast(0),
      updatedAt = updatedAt
    )
  }
}
