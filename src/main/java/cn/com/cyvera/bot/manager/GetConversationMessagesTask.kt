/*
 * Three suspending extensions on AssistsCoreManager pass a conversation request to
 * conversationDomainService and answer through a MethodResultWrapper: one lists a conversation's
 * messages, one clears them, and one renames the conversation. Each replies on Dispatchers.Main,
 * sending the message list or true on success. On any Exception, each logs it and sends an error
 * with its own code and the exception message.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.util.OmniLog

import com.mr.flutter.plugin.filepicker.MethodResultWrapper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AssistsCoreManager.getConversationMessages(
    conversationId: Long,
    mode: String?,
    result: MethodResultWrapper
) {
    try {
        // The third argument is always passed as true, and its meaning is set by
        // listConversationMessages.
        val messages = conversationDomainService.listConversationMessages(conversationId, mode, true)
        withContext(Dispatchers.Main) {
            result.success(messages)
        }
    } catch (e: Exception) {
        OmniLog.e("[AssistsCoreManager]", "获取对话消息失败: ${e.message}")
        withContext(Dispatchers.Main) {
            result.error("GET_CONVERSATION_MESSAGES_ERROR", e.message, null)
        }
    }
}

/**
 * mode is passed on unchanged, so a null mode reaches the service as null.
 */
suspend fun AssistsCoreManager.clearConversationMessages(
    conversationId: Long,
    mode: String?,
    result: MethodResultWrapper
) {
    try {
        conversationDomainService.clearConversationMessages(conversationId, mode)
        withContext(Dispatchers.Main) {
            result.success(true)
        }
    } catch (e: Exception) {
        OmniLog.e("[AssistsCoreManager]", "清理对话消息失败: ${e.message}")
        withContext(Dispatchers.Main) {
            result.error("CLEAR_CONVERSATION_MESSAGES_ERROR", e.message, null)
        }
    }
}

suspend fun AssistsCoreManager.updateConversationTitle(
    conversationId: Long,
    title: String,
    result: MethodResultWrapper
) {
    try {
        conversationDomainService.updateConversationTitle(conversationId, title)
        withContext(Dispatchers.Main) {
            result.success(true)
        }
    } catch (e: Exception) {
        OmniLog.e("[AssistsCoreManager]", "更新对话标题失败: ${e.message}")
        withContext(Dispatchers.Main) {
            result.error("UPDATE_CONVERSATION_TITLE_ERROR", e.message, null)
        }
    }
}
