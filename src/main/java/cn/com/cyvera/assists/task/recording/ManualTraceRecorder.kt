package cn.com.cyvera.assists.task.recording

import android.content.Context
import cn.com.cyvera.androidgui.AndroidGuiEnvironment
import cn.com.cyvera.assists.manualPlaceholderState
import cn.com.cyvera.baselib.runlog.State
import cn.com.cyvera.baselib.util.OmniLog
import java.io.File

/**
 * Records a manual trace: for each command it observes the screen, repeats the command through the
 * accessibility service (the touch layer kept it from reaching the app) and observes again. Each
 * observed hierarchy is kept as a file under the run's folder.
 */
class ManualTraceRecorder(private val context: Context) {
    private val environment = AndroidGuiEnvironment(context)
    private var observations = 0

    fun runDir(sessionId: String): File = File(context.filesDir, "manual_recordings/$sessionId").apply { mkdirs() }

    /** The screen now as a run state, or null when it can't be read. */
    suspend fun captureObservation(sessionId: String, command: ManualRecordingCommand): State? = runCatching {
        val observation = environment.observeTransient()
        val file = File(runDir(sessionId), "state_${++observations}_${command.tool}.xml").apply { writeText(observation.xml) }
        State(observation.xml, file.path, observation.displayWidth, observation.displayHeight, observation.packageName)
    }.onFailure { OmniLog.w(TAG, "observation failed: ${it.message}") }.getOrNull()

    suspend fun record(sessionId: String, command: ManualRecordingCommand): ManualRecordedAction {
        val before = captureObservation(sessionId, command)
        val outcome = environment.act(command.tool, command.args)
        val after = captureObservation(sessionId, command)
        val metrics = context.resources.displayMetrics
        val action = ManualRecordedAction(
            command, outcome.success, before, after,
            before?.displayWidth ?: metrics.widthPixels, before?.displayHeight ?: metrics.heightPixels, System.currentTimeMillis(),
        )
        // A screen that could not be read is kept as a placeholder, so the step still has its states.
        return action.copy(
            beforeState = before ?: manualPlaceholderState(action, "before"),
            afterState = after ?: manualPlaceholderState(action, "after"),
        )
    }

    private companion object {
        const val TAG = "ManualTraceRecorder"
    }
}
