package cn.com.cyvera.bot.manager

import cn.com.cyvera.androidgui.AndroidGuiEnvironment
import cn.com.cyvera.assists.toMap
import cn.com.cyvera.uikit.loader.ManualRecordingControlOverlay
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.MethodCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal val SCREEN_AUTOMATION_METHODS = setOf("startManualRecording", "stopManualRecording", "observeScreen")

/**
 * The main channel's screen automation: a manual recording (started here, ended here or by the
 * overlay's own buttons) and a reading of the current screen through the accessibility service.
 */
internal fun AssistsCoreManager.handleScreenAutomationCall(call: MethodCall, wrapper: MethodResultWrapper) {
    when (call.method) {
        "startManualRecording" -> mainJob.launch {
            val runId = withContext(Dispatchers.Main) {
                ManualRecordingControlOverlay.start(
                    context, call.argument<String>("name").orEmpty(), call.argument<String>("description").orEmpty(),
                )
            }
            if (runId == null) {
                wrapper.error(null, "MANUAL_RECORDING_FAILED", t("需要开启无障碍服务或悬浮窗权限", "Accessibility or overlay permission is required"))
            } else {
                wrapper.success(mapOf("runId" to runId))
            }
        }
        "stopManualRecording" -> mainJob.launch {
            val runId = ManualRecordingControlOverlay.sessionRunId
            if (runId == null) {
                wrapper.error(null, "MANUAL_RECORDING_FAILED", t("没有进行中的录制", "No recording in progress"))
            } else if (call.argument<Boolean>("save") == false) {
                withContext(Dispatchers.Main) { ManualRecordingControlOverlay.cancelRecording("stopped by the app") }
                wrapper.success(mapOf("runId" to runId, "cancelled" to true))
            } else {
                wrapper.success(ManualRecordingControlOverlay.saveRecording(runId)?.toMap())
            }
        }
        "observeScreen" -> mainJob.launch {
            try {
                wrapper.success(AndroidGuiEnvironment(context).observeTransient().toMap())
            } catch (e: Exception) {
                wrapper.error(null, "OBSERVE_SCREEN_FAILED", e.message)
            }
        }
    }
}
