package cn.com.cyvera.bot.manager

import cn.com.cyvera.assists.controller.http.HttpController
import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.SceneModelBindingStore
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.quicklog.QuickLogService

import com.google.android.gms.internal.mlkit_vision_barcode.zztg
import com.mr.flutter.plugin.filepicker.MethodResultWrapper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds one call's arguments. Each method reads content, source and mode with its own meaning, as
 * noted on that method.
 */
internal class AddQuickLogCoroutine(
    private val manager: AssistsCoreManager,
    private val content: String,
    private val source: String,
    private val mode: Int,
    private val result: MethodResultWrapper
) {

    /**
     * Here content is sent as the model and source as the request content.
     */
    fun CoroutineScope.postLLMChat() {
        launch {
            try {
                val data = HttpController.postLLMRequest(
                    model = content,
                    content = source
                )
                withContext(Dispatchers.Main) { result.postLLMChatSucceeded(data) }
            } catch (e: Exception) {
                // Failures are logged before they are passed on. addLog and updateLog pass them on
                // without logging.
                OmniLog.e("[AssistsCoreManager]", "postLLMChat error: ${e.message}", null)
                withContext(Dispatchers.Main) { result.postLLMChatFailed(e) }
            }
        }
    }

    /**
     * Saves content and source under whichever profile is being edited when this runs.
     */
    fun CoroutineScope.saveSceneModelOverride() {
        launch {
            try {
                SceneModelBindingStore.saveBinding(
                    content,
                    ModelProviderConfigStore.getEditingProfileId(),
                    source
                )
                withContext(Dispatchers.Main) {
                    result.saveSceneModelOverrideSucceeded(manager)
                }
            } catch (e: Exception) {
                OmniLog.e(
                    "[AssistsCoreManager]",
                    "saveSceneModelOverride error: ${e.message}",
                    null
                )
                withContext(Dispatchers.Main) { result.saveSceneModelOverrideFailed(e) }
            }
        }
    }

    /**
     * Runs on the caller's thread, not in a coroutine. mode is passed as durationSeconds.
     */
    fun showScheduledTaskReminder() {
        try {
            val shown = zztg.show(
                taskId = content,
                title = source,
                durationSeconds = mode,
                onExecute = manager.overlayCallback(manager.commandScheduledTaskExecute),
                onCancel = manager.overlayCallback(manager.commandScheduledTaskCancel)
            )
            // A false return is reported as OVERLAY_NOT_READY, not thrown.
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
            OmniLog.e(
                "[AssistsCoreManager]",
                "showScheduledTaskReminder failed: ${e.message}",
                null
            )
            result.error(null, "SHOW_SCHEDULED_TASK_REMINDER_ERROR", e.message)
        }
    }

}
