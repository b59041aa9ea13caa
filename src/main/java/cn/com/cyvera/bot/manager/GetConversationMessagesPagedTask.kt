/*
 * Fetches one page of a conversation's messages from conversationDomainService and sends it back
 * through a MethodResultWrapper, switching to Dispatchers.Main for both the success and the error
 * reply.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.util.OmniLog

import com.mr.flutter.plugin.filepicker.MethodResultWrapper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AssistsCoreManager.getConversationMessagesPaged(
    conversationId: Long,
    mode: String?,
    limit: Int,
    offset: Int,
    result: MethodResultWrapper
) {
    try {
        val page = conversationDomainService.listConversationMessagesPaged(
            conversationId,
            mode,
            limit,
            offset
        )
        withContext(Dispatchers.Main) {
            result.success(page)
        }
    } catch (e: Exception) {
        // Any exception from the lookup is logged, then reported with its message and null
        // details.
        OmniLog.e("[AssistsCoreManager]", "分页获取对话消息失败: ${e.message}")
        withContext(Dispatchers.Main) {
            result.error("GET_CONVERSATION_MESSAGES_PAGED_ERROR", e.message, null)
        }
    }
}
