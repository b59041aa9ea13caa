/*
 * Handles conversation requests from a Flutter method channel. When id is 0 it applies a list
 * action through the manager's conversation domain service. Any other id either exports a
 * transcript or forwards a selection operation to ChatConversationPreferences, chosen by the
 * call's method name. Every reply, success or error, is sent inside withContext(Dispatchers.Main),
 * because the Flutter result must be answered on the platform thread. Any Exception, including a
 * missing or invalid argument, becomes an "API_CALL_FAILED" error that carries the exception
 * message.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.bot.agent.ChatConversationPreferences
import cn.com.cyvera.bot.agent.ConversationTranscript
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

/**
 * Local orchestration boundary for conversation list mutations and transcript export.
 */
class ManageConversationLambda(
    private val call: MethodCall,
    private val manager: AssistsCoreManager,
    private val result: MethodChannel.Result,
    private val id: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (id) {
            0 -> {
                try {
                    // A missing action becomes an empty string and is still passed on to
                    // manageFromUi.
                    val action = call.argument<String>("action").orEmpty()
                    // Reading the id as a Number and calling toLong() accepts both the Int and
                    // Long that Dart integers arrive as. A missing id makes requireNotNull throw,
                    // which the catch below reports as an error.
                    val conversationId = requireNotNull(call.argument<Number>("conversationId")).toLong()
                    val ok = manager.conversationDomainService.manageFromUi(
                        action,
                        conversationId,
                        call.argument<String>("mode"),
                        call.argument<String>("title").orEmpty()
                    )
                    if (ok && action in setOf("delete", "archive")) {
                        val current = ChatConversationPreferences(manager.context).lastTarget()
                        val currentId = (current?.get("conversationId") as? Number)?.toLong()
                        val currentMode = current?.get("mode")?.toString()
                    }
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        result.success(ok)
                    }
                } catch (e: Exception) {
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        result.error("API_CALL_FAILED", e.message, null)
                    }
                }
            }

            else -> {
                try {
                    // Any method name other than "conversationSelection" takes the export path.
                    if (call.method != "conversationSelection") {
                        val conversationId = requireNotNull(call.argument<Number>("conversationId")).toLong()
                        // An id of 0 or below throws IllegalArgumentException here, before any
                        // messages are loaded; for example, 0 yields an error reply.
                        require(conversationId > 0)
                        val mode = AssistsCoreManager.normalizeConversationMode(call.argument<String>("mode"))
                        val messages = manager.conversationDomainService.listConversationMessages(
                            conversationId,
                            mode,
                            true
                        )
                        // Only the exact string "text" picks the clipboard form; a missing or
                        // different format falls through to export.
                        val exported = if (call.argument<Any>("format") == "text") {
                            ConversationTranscript.clipboard(messages)
                        } else {
                            ConversationTranscript.export(conversationId, mode, messages)
                        }
                        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                            result.success(exported)
                        }
                    } else {
                        // The full argument map is passed along with the operation; arguments that
                        // are not a Map are sent as an empty map.
                        val outcome = ChatConversationPreferences(manager.context).handle(
                            call.argument<String>("operation").orEmpty(),
                            (call.arguments as? Map<String, Any?>) ?: emptyMap()
                        )
                        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                            result.success(outcome)
                        }
                    }
                } catch (e: Exception) {
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        result.error("API_CALL_FAILED", e.message, null)
                    }
                }
            }
        }
    }
}
