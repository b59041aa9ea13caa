package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.util.OmniLog
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates a conversation from args (title, mode, summary, parentConversationMode, scheduledTaskId,
 * agentId) and id (the parent conversation) and replies with it.
 */
suspend fun createConversationAndOpen(manager: AssistsCoreManager, wrapper: MethodResultWrapper, args: Array<String?>, id: Long?) {
    try {
        val conversationDomainService = manager.conversationDomainService
        val created = conversationDomainService.createConversation(
            args[0], args[1], args[2], id, args[3], args[4], args[5]
        )
        // A result that is not a Map throws here and is reported through the error path below.
        val map = created as Map<*, *>
        withContext(Dispatchers.Main) { wrapper.success(map) }
    } catch (e: Exception) {
        val msg = "创建对话失败: " + e.message
        OmniLog.e("[AssistsCoreManager]", msg, null)
        withContext(Dispatchers.Main) { wrapper.error("CREATE_CONVERSATION_ERROR", e.message, null) }
    }
}
