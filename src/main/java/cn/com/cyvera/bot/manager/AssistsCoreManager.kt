package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.database.DatabaseHelper
import android.content.Context
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.bot.App
import cn.com.cyvera.bot.activity.MainActivity
import cn.com.cyvera.bot.agent.personal.PersonalContextPermissionActions
import cn.com.cyvera.bot.statistics.UsageStatisticsService
import cn.com.cyvera.bot.agent.LiveAgentBrowserSessionManager
import cn.com.cyvera.bot.terminal.EmbeddedTerminalInitCoordinator
import cn.com.cyvera.bot.terminal.EmbeddedTerminalSetupManager
import com.agentclientprotocol.client.MultiStateSuspendLambda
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

    /** Installs developer tools into the terminal, at once or as an install session the user can follow. */
    private val terminalSetupManager by lazy { EmbeddedTerminalSetupManager(context) }

    val conversationDomainService: ConversationDomainService by lazy { ConversationDomainService(context) }

    private val usageStatisticsService by lazy { AssistsCoreManagerServiceFactory(this, 1)() as UsageStatisticsService }

    /** Asks for and revokes the personal-context capabilities; the context is the MainActivity. */
    private val personalContextActions by lazy { PersonalContextPermissionActions(context as MainActivity) }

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
            "installTerminalPackages" -> mainJob.launch {
                val outcome = terminalSetupManager.installPackages(call.argument<List<String>>("packages").orEmpty()) { _, _ -> }
                wrapper.success(mapOf("success" to outcome.success, "message" to outcome.message, "log" to outcome.log))
            }
            "startTerminalPackageInstall", "dismissTerminalPackageInstall" -> mainJob.launch {
                try {
                    val snapshot = if (call.method == "startTerminalPackageInstall") {
                        terminalSetupManager.installSessionSnapshotOf(mainJob, call.argument<List<String>>("packages").orEmpty())
                    } else {
                        MultiStateSuspendLambda(10, terminalSetupManager, null, null, null)(this)
                        terminalSetupManager.installSessionSnapshot
                    }
                    wrapper.success(snapshot.toMap())
                } catch (e: Exception) {
                    wrapper.error("TERMINAL_INSTALL_ERROR", e.message, null)
                }
            }
            "getTerminalPackageInstall" -> wrapper.success(terminalSetupManager.installSessionSnapshot.toMap())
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
            "updateConversationPromptTokenThreshold" -> mainJob.launch {
                // The agent compacts the conversation's context once a turn would pass this many prompt tokens (0: never).
                val id = call.argument<Number>("conversationId")?.toLong()
                val threshold = call.argument<Number>("promptTokenThreshold")?.toInt()
                if (id == null || threshold == null || threshold < 0) return@launch `AssistsCoreManager$copyToClipboard$1`(wrapper, 12)(this)
                val dao = DatabaseHelper.database!!.conversationDao()
                if (withContext(Dispatchers.IO) { dao.getById(id) } == null) return@launch `AssistsCoreManager$copyToClipboard$1`(wrapper, 11)(this)
                withContext(Dispatchers.IO) { dao.updatePromptTokenThreshold(id, threshold, System.currentTimeMillis()) }
                `AssistsCoreManager$copyToClipboard$1`(wrapper, 13)(this)
            }
            "addQuickLog" -> mainJob.launch {
                addQuickLog(this@AssistsCoreManager, call.argument<String>("content").orEmpty(), call.argument<String>("source") ?: "app", wrapper)
            }
            "updateQuickLog" -> mainJob.launch {
                updateQuickLog(this@AssistsCoreManager, call.argument<String>("id").orEmpty(), call.argument<String>("content").orEmpty(), wrapper)
            }
            "listQuickLogs" -> mainJob.launch(block = QuickLogsListing(this, wrapper, call.argument<Number>("limit")?.toInt() ?: 200))
            "deleteQuickLog" -> mainJob.launch { deleteQuickLog(this@AssistsCoreManager, call.argument<String>("id").orEmpty(), wrapper) }
            "initSdksAfterPrivacyConsent" -> mainJob.launch {
                App.getInstance().initSdksAfterPrivacyConsent().join()
                wrapper.success(true)
            }
            in MODEL_PROVIDER_METHODS -> handleModelProviderCall(call, wrapper)
            in PHONE_INFO_METHODS -> handlePhoneInfoCall(call, wrapper)
            in PLUGIN_METHODS -> handlePluginCall(call, wrapper)
            in WORKSPACE_METHODS -> handleWorkspaceCall(call, wrapper)
            in SCREEN_AUTOMATION_METHODS -> handleScreenAutomationCall(call, wrapper)
            in MCP_SERVER_METHODS -> handleMcpServerCall(call, wrapper)
            in PersonalContextPermissionActions.METHODS -> personalContextActions.handle(call.method, call, wrapper)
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

    /**
     * getUsageStatistics {startMs, endMs, weekStarts}: the conversation activity of the days from
     * startMs to endMs, and the token usage of the weeks starting at weekStarts (startMs first).
     */
    suspend fun MethodCall.loadUsageStatistics(): Map<*, *> {
        val start = argument<Number>("startMs")?.toLong() ?: 0L
        val end = argument<Number>("endMs")?.toLong() ?: System.currentTimeMillis()
        val weekStarts = argument<List<*>>("weekStarts").orEmpty().map { (it as Number).toLong() }
        return usageStatisticsService.conversationSummary(start, end) + usageStatisticsService.tokenSummary(start, weekStarts)
    }

    /** Tells Dart that the user cancelled a scheduled task from its reminder ({taskId}). */
    suspend fun onScheduledTaskCancelled(taskId: String) {
        channel?.invokeMethod("onScheduledTaskCancelled", mapOf("taskId" to taskId))
    }

    /** Tells Dart to run a scheduled task now: the reminder's button or its countdown's end ({taskId}). */
    suspend fun onScheduledTaskExecuteNow(taskId: String) {
        channel?.invokeMethod("onScheduledTaskExecuteNow", mapOf("taskId" to taskId))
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
