package cn.com.cyvera.bot.manager

import android.content.Context
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.bot.agent.LiveAgentBrowserSessionManager
import cn.com.cyvera.bot.terminal.EmbeddedTerminalInitCoordinator
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.runlog.MapExtensionsKt
import cn.com.cyvera.bot.webchat.ConversationDomainService
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's main Flutter channel ("cn.com.cyvera.bot/assists_core"): it dispatches each method to
 * its task, which replies through a MethodResultWrapper on the main thread.
 */
class AssistsCoreManager(val context: Context) {
    /** Runs the channel's tasks; each task replies on the main thread. */
    val mainJob: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var channel: MethodChannel? = null

    val conversationDomainService: ConversationDomainService by lazy { ConversationDomainService(context) }

    fun setChannel(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL).also { it.setMethodCallHandler(::handleMethodCall) }
    }

    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val wrapper = MethodResultWrapper(result)
        when (call.method) {
            "getPrivilegedStatus", "setRootAccessEnabled", "requestRootAccess" -> handlePrivilegedCall(call, wrapper)
            "switchTerminalDistribution" -> mainJob.launch {
                EmbeddedTerminalInitCoordinator.switchTerminalDistribution(call, context, wrapper)
            }
            "createConversation" -> mainJob.launch {
                val args = arrayOf("title", "mode", "summary", "parentConversationMode", "scheduledTaskId", "agentId")
                    .map { call.argument<Any>(it)?.toString() }.toTypedArray()
                createConversationAndOpen(this@AssistsCoreManager, wrapper, args, call.argument<Number>("parentConversationId")?.toLong())
            }
            "getConversations" -> mainJob.launch { getConversations(call, wrapper) }
            "getConversationsByPage" -> mainJob.launch {
                getConversationsByPage(call, call.argument<Number>("offset")?.toInt() ?: 0, call.argument<Number>("limit")?.toInt() ?: 20, wrapper)
            }
            "getConversationMessages" -> mainJob.launch { getConversationMessages(conversationId(call), call.argument("mode"), wrapper) }
            "getConversationMessagesPaged" -> mainJob.launch {
                getConversationMessagesPaged(
                    conversationId(call), call.argument("mode"),
                    call.argument<Number>("limit")?.toInt() ?: 20, call.argument<Number>("offset")?.toInt() ?: 0, wrapper,
                )
            }
            "replaceConversationMessages" -> mainJob.launch { replaceConversationMessages(call, wrapper) }
            "updateConversationTitle" -> mainJob.launch {
                updateConversationTitle(conversationId(call), call.argument<String>("title").orEmpty(), wrapper)
            }
            "clearConversationMessages" -> mainJob.launch { clearConversationMessages(conversationId(call), call.argument("mode"), wrapper) }
            "manageConversation" -> mainJob.launch(block = ManageConversationLambda(call, this, wrapper, 0))
            "conversationSelection", "exportConversation" -> mainJob.launch(block = ManageConversationLambda(call, this, wrapper, 1))
            "deleteConversation" -> mainJob.launch { DeleteConversationTask(conversationId(call), this@AssistsCoreManager, wrapper).deleteConversation() }
            "completeConversation" -> mainJob.launch { DeleteConversationTask(conversationId(call), this@AssistsCoreManager, wrapper).completeConversation() }
            "getTokenUsageRecords" -> mainJob.launch { DeleteConversationTask(conversationId(call), this@AssistsCoreManager, wrapper).loadTokenUsage() }
            in LiveAgentBrowserSessionManager.HOST_METHODS -> mainJob.launch {
                LiveAgentBrowserSessionManager.handleSessionCall(call.method, MapExtensionsKt.mapArg(call.arguments), wrapper)
            }
            else -> wrapper.notImplemented()
        }
    }

    /** Every conversation (a negative limit reads all rows), filtered like getConversationsByPage. */
    private suspend fun getConversations(call: MethodCall, result: MethodResultWrapper) {
        try {
            val conversations = conversationDomainService.listConversationPayloads(
                call.argument<Boolean>("includeArchived") ?: false,
                call.argument<Boolean>("archivedOnly") ?: false,
                0,
                -1,
                call.argument("mode"),
                true,
            )
            withContext(Dispatchers.Main) { result.success(conversations) }
        } catch (e: Exception) {
            OmniLog.e("[AssistsCoreManager]", "获取对话列表失败: ${e.message}")
            withContext(Dispatchers.Main, AssistsCoreManagerPostLLMChatLambda(result, e, 1))
        }
    }

    /** Stores the UI's snapshot of a conversation's messages (removedMessageIds only with allowHistoryRemoval). */
    private suspend fun replaceConversationMessages(call: MethodCall, result: MethodResultWrapper) {
        try {
            conversationDomainService.replaceConversationMessages(
                conversationId(call),
                call.argument("mode"),
                (call.argument<List<*>>("messages") ?: emptyList<Any?>()).map { MapExtensionsKt.mapArg(it) },
                call.argument<Boolean>("allowHistoryRemoval") ?: false,
                call.argument<List<*>>("removedMessageIds")?.map { it.toString() },
            )
            withContext(Dispatchers.Main) { result.success(true) }
        } catch (e: Exception) {
            OmniLog.e("[AssistsCoreManager]", "替换对话消息失败: ${e.message}")
            withContext(Dispatchers.Main, AssistsCoreManagerPostLLMChatLambda(result, e, 26))
        }
    }

    /** The text in the app's language: zh for Chinese, en for English. */
    fun t(zh: String, en: String): String = if (AppLocaleManager.isEnglish(context)) en else zh

    companion object {
        const val CHANNEL = "cn.com.cyvera.bot/assists_core"

        fun normalizeConversationMode(mode: String?): String = ConversationDomainService.normalizeConversationMode(mode)

        /** The call's conversationId as a number (or numeric text); 0 when it is missing or blank. */
        private fun conversationId(call: MethodCall): Long = when (val raw = call.argument<Any>("conversationId")) {
            is Number -> raw.toLong()
            else -> raw?.toString()?.trim()?.toLongOrNull() ?: 0L
        }
    }
}
