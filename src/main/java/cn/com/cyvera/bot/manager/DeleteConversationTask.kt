/*
 * Deletes or completes one conversation through the manager's conversation domain service, or
 * loads its token usage records, and reports one outcome to a Flutter method result. Each suspend
 * method does its work on the caller's dispatcher and then switches to Dispatchers.Main to call
 * success or error. Any Exception is logged and sent as an error with a fixed code and the
 * exception message.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.database.DatabaseHelper
import cn.com.cyvera.baselib.util.OmniLog
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteConversationTask(
    private val conversationId: Long,
    private val manager: cn.com.cyvera.bot.manager.AssistsCoreManager,
    private val result: MethodResultWrapper
) {
    suspend fun deleteConversation() {
        try {
            val conversationDomainService = manager.conversationDomainService
            conversationDomainService.deleteConversation(conversationId)
            // Flutter method results are answered on the platform main thread, so the reply is
            // posted there after the blocking work.
            withContext(Dispatchers.Main) {
                result.success(null)
            }
        } catch (e: Exception) {
            OmniLog.e("[AssistsCoreManager]", "删除对话失败: ${e.message}", null)
            withContext(Dispatchers.Main) {
                // The Dart side can match on this fixed code, while the message may be null if the
                // exception had none.
                result.error("DELETE_CONVERSATION_FAILED", e.message, null)
            }
        }
    }

    suspend fun completeConversation() {
        try {
            val conversationDomainService = manager.conversationDomainService
            conversationDomainService.completeConversation(conversationId)
            withContext(Dispatchers.Main) {
                result.success(null)
            }
        } catch (e: Exception) {
            OmniLog.e("[AssistsCoreManager]", "完成对话失败: ${e.message}", null)
            withContext(Dispatchers.Main) {
                result.error("COMPLETE_CONVERSATION_FAILED", e.message, null)
            }
        }
    }

    suspend fun loadTokenUsage() {
        try {
            // A missing database is thrown on purpose, so it lands in the catch below and reaches
            // the caller as GET_TOKEN_USAGE_FAILED with "Database not initialized".
            val db = DatabaseHelper.database
                ?: throw IllegalStateException("Database not initialized")

            val records = db.tokenUsageRecordDao().getRecordsByConversation(conversationId)
            // Each record becomes a plain map of its ten fields so it can cross the method
            // channel; no records give an empty list, still sent as success.
            val list = records.map {
                mapOf(
                    "id" to it.id, "conversationId" to it.conversationId, "model" to it.model,
                    "promptTokens" to it.promptTokens, "completionTokens" to it.completionTokens,
                    "reasoningTokens" to it.reasoningTokens, "textTokens" to it.textTokens,
                    "cachedTokens" to it.cachedTokens, "cacheCreationTokens" to it.cacheCreationTokens,
                    "createdAt" to it.createdAt
                )
            }
            withContext(Dispatchers.Main) { result.success(list) }
        } catch (e: Exception) {
            OmniLog.e("[AssistsCoreManager]", "Failed to get token usage records: ${e.message}", null)
            withContext(Dispatchers.Main) {
                result.error("GET_TOKEN_USAGE_FAILED", e.message, null)
            }
        }
    }
}
