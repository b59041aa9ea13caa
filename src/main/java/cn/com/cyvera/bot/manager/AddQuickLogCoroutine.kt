/*
 * Shows a scheduled-task reminder overlay and reports the outcome through the wrapped method
 * result. The constructor values are used differently from their names: content is the task id,
 * source is the title and mode is the countdown length in seconds. The manager supplies the
 * execute and cancel callbacks.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.assists.controller.http.HttpController
import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.SceneModelBindingStore
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.quicklog.QuickLogService

import cn.com.cyvera.bot.agent.ScheduledTaskReminderOverlay
import com.mr.flutter.plugin.filepicker.MethodResultWrapper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AddQuickLogCoroutine(
    private val manager: AssistsCoreManager,
    private val content: String,
    private val source: String,
    private val mode: Int,
    private val result: MethodResultWrapper
) {

    fun showScheduledTaskReminder() {
        try {
            // The overlay's Boolean return value decides the reply: true sends "SUCCESS", false
            // sends an OVERLAY_NOT_READY error. Both callbacks come from manager.overlayCallback
            // wrapping the execute and cancel commands.
            val shown = ScheduledTaskReminderOverlay.show(
                taskId = content,
                title = source,
                durationSeconds = mode,
                onExecute = manager.overlayCallback(manager.commandScheduledTaskExecute),
                onCancel = manager.overlayCallback(manager.commandScheduledTaskCancel)
            )
            if (shown) {
                result.success("SUCCESS")
            } else {
                result.error(
                    null,
                    "OVERLAY_NOT_READY",
                    "Scheduled task overlay is not ready"
                )
            }
        } catch (e: Exception) {
            // If showing the overlay throws, the exception is logged and turned into an error
            // reply carrying its message. Each path shown therefore answers the caller once.
            OmniLog.e(
                "[AssistsCoreManager]",
                "showScheduledTaskReminder failed: ${e.message}",
                null
            )
            result.error(null, "SHOW_SCHEDULED_TASK_REMINDER_ERROR", e.message)
        }
    }

}
