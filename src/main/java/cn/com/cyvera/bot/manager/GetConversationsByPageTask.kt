/*
 * Reads list filters from a Flutter MethodCall, asks conversationDomainService for one page of
 * conversation payloads, and replies through a MethodResultWrapper on the main dispatcher, or with
 * GET_CONVERSATIONS_BY_PAGE_ERROR on any exception.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.util.OmniLog

import com.mr.flutter.plugin.filepicker.MethodResultWrapper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import io.flutter.plugin.common.MethodCall

suspend fun AssistsCoreManager.getConversationsByPage(
    builder: MethodCall,
    offset: Int,
    limit: Int,
    result: MethodResultWrapper
) {
    try {
        // A missing includeArchived or archivedOnly argument defaults to false, while a missing
        // mode stays null.
        val includeArchived = (builder.argument<Boolean>("includeArchived")) ?: false
        val archivedOnly = (builder.argument<Boolean>("archivedOnly")) ?: false
        val mode = builder.argument<String>("mode")
        val conversations = conversationDomainService.listConversationPayloads(
            includeArchived,
            archivedOnly,
            offset,
            limit,
            mode,
            true
        )
        withContext(Dispatchers.Main) {
            result.success(conversations)
        }
    } catch (e: Exception) {
        OmniLog.e("[AssistsCoreManager]", "分页获取对话列表失败: ${e.message}")
        withContext(Dispatchers.Main) {
            result.error("GET_CONVERSATIONS_BY_PAGE_ERROR", e.message, null)
        }
    }
}
