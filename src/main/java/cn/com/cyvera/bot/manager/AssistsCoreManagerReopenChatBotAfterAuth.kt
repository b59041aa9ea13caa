/*
 * Answers a platform method call by running one of several reply bodies chosen by classId and
 * passing its result to the MethodResultWrapper. The object itself is the suspend block, so its
 * invoke runs inside whatever coroutine launched it. Most bodies read state from a model or scene
 * config store and pass each entry through manager.toMap before replying. Bodies 0 and 7 wrap
 * their work in a try and log any exception before reporting it through wrapper.error.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.SceneModelBindingStore
import cn.com.cyvera.baselib.llm.SceneModelOverrideStore
import cn.com.cyvera.baselib.llm.SceneOperationConfigStore
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.agent.ScheduledTaskReminderOverlay
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import kotlinx.coroutines.CoroutineScope

/**
 * One class serves several coroutine bodies. classId picks which body runs. It runs as the block of
 * a launch or withContext on the main thread.
 */
class AssistsCoreManagerReopenChatBotAfterAuth(
    private val classId: Int,
    private val manager: AssistsCoreManager,
    private val wrapper: MethodResultWrapper
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Ids 2, 4 and 8 send the same binding list. Ids 3 and 5 and any unlisted id send the
        // override list, so 9 or -1 falls into else.
        when (classId) {
            0 -> {
                // Only the success call sits inside the try, so the error path runs only if
                // sending the reply itself throws.
                try {
                    wrapper.success("SUCCESS")
                } catch (e: Exception) {
                    OmniLog.e("[AssistsCoreManager]", "reopenChatBotAfterAuth failed: ${e.message}", null)
                    wrapper.error(null, "REOPEN_ERROR", e.message)
                }
            }
            1 -> {
                // The whole provider config goes through manager.toMap as one value rather than
                // being sent as it is.
                wrapper.success(manager.toMap(ModelProviderConfigStore.getConfig()))
            }
            2 -> {
                wrapper.success(
                    SceneModelBindingStore.getBindingEntries().map { manager.toMap(it) }
                )
            }
            3 -> {
                wrapper.success(
                    SceneModelOverrideStore.getOverrideEntries().map { manager.toMap(it) }
                )
            }
            4 -> {
                wrapper.success(
                    SceneModelBindingStore.getBindingEntries().map { manager.toMap(it) }
                )
            }
            5 -> {
                wrapper.success(
                    SceneModelOverrideStore.getOverrideEntries().map { manager.toMap(it) }
                )
            }
            6 -> {
                // The reply is a one-entry map holding only the useOfficialService flag.
                wrapper.success(mapOf("useOfficialService" to SceneOperationConfigStore.getConfig().useOfficialService))
            }
            7 -> {
                try {
                    // If instance is null, the safe call skips hide and the body still replies
                    // SUCCESS.
                    ScheduledTaskReminderOverlay.instance?.hide()
                    wrapper.success("SUCCESS")
                } catch (e: Exception) {
                    OmniLog.e("[AssistsCoreManager]", "hideScheduledTaskReminder failed: ${e.message}", null)
                    wrapper.error(null, "HIDE_SCHEDULED_TASK_REMINDER_ERROR", e.message)
                }
            }
            8 -> {
                wrapper.success(
                    SceneModelBindingStore.getBindingEntries().map { manager.toMap(it) }
                )
            }
            else -> {
                wrapper.success(
                    SceneModelOverrideStore.getOverrideEntries().map { manager.toMap(it) }
                )
            }
        }
    }
}
