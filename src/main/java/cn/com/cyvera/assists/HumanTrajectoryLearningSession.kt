package cn.com.cyvera.assists

import android.content.Context
import cn.com.cyvera.assists.task.recording.ManualRecordedAction
import cn.com.cyvera.assists.task.recording.ManualRecordingCommand
import cn.com.cyvera.assists.task.recording.ManualTraceRecorder
import cn.com.cyvera.baselib.runlog.InternalRunLogStore
import cn.com.cyvera.baselib.runlog.RunLogStepRecord
import cn.com.cyvera.baselib.runlog.Action
import cn.com.cyvera.baselib.runlog.RunLogWriter
import cn.com.cyvera.baselib.runlog.State
import java.util.UUID

/**
 * Builds a stand-in state for a manually recorded action whose hierarchy could not be captured.
 */
fun manualPlaceholderState(
    action: ManualRecordedAction,
    phase: String,
): State {
    // Prefers the before-state package, then the after-state one, else an empty string.
    val packageName =
        action.beforeState?.packageName
            ?: action.afterState?.packageName
            ?: ""
    // Width and height are clamped to at least 1, e.g. a recorded 0 becomes 1, while 1080 stays
    // 1080.
    return State(
        xml = "<hierarchy capture=\"unavailable\" stage=\"$phase\" />",
        screenshotPath = "manual_recording_$phase",
        displayWidth = action.displayWidth.coerceAtLeast(1),
        displayHeight = action.displayHeight.coerceAtLeast(1),
        packageName = packageName,
    )
}

/**
 * The manual recording in progress (at most one): the user works the phone while the app records
 * each gesture with the screens around it; completing it turns the steps into a learned trajectory
 * (lastResult). Each step is also written to the recording's run log (source manual_recording).
 */
object HumanTrajectoryLearningSession {
    private class Active(val runId: String, val name: String, val description: String, val recorder: ManualTraceRecorder, val context: Context) {
        val actions = mutableListOf<ManualRecordedAction>()
        val writer = RunLogWriter { step -> InternalRunLogStore.appendStep(context, runId, step) }
    }

    private var active: Active? = null

    /** The trajectory of the last completed recording. */
    @Volatile
    var lastResult: HumanTrajectoryLearningResult? = null
        private set

    /** Starts a recording (ending any earlier one unsaved) and returns its run id. */
    @Synchronized
    fun start(context: Context, name: String, description: String): String {
        val runId = "manual_" + UUID.randomUUID().toString().replace("-", "").take(12)
        val appContext = context.applicationContext ?: context
        finishRunLog(active, false, "cancelled")
        InternalRunLogStore.beginRun(appContext, runId, name, "manual_recording", "", description, System.currentTimeMillis())
        active = Active(runId, name, description, ManualTraceRecorder(appContext), appContext)
        return runId
    }

    @Synchronized
    fun activeRunId(): String? = active?.runId

    /** Records one command of the active recording; null when none is active. */
    suspend fun record(command: ManualRecordingCommand): ManualRecordedAction? {
        val session = synchronized(this) { active } ?: return null
        val action = session.recorder.record(session.runId, command)
        val kept = synchronized(this) { (active === session).also { if (it) session.actions += action } }
        if (kept) persistActionStep(session.context, session.runId, session.writer, action)
        return action
    }

    private suspend fun persistActionStep(context: Context, id: String, writer: RunLogWriter, action: ManualRecordedAction) {
        persistAction(context, id, writer, action)
    }

    /** Writes a recorded action to the run's log: the command, its outcome and the screens before and after it. */
    fun persistAction(context: Context, runId: String, writer: RunLogWriter, action: ManualRecordedAction) {
        val recorded = Action(action.command.tool, action.command.args)
        val step = linkedMapOf<String, Any?>(
            "run_id" to runId, "tool" to recorded.tool, "args" to recorded.args,
            "success" to action.success, "recorded_at_ms" to action.recordedAtMs,
        )
        writer.write(RunLogStepRecord(step, listOfNotNull(action.beforeState, action.afterState)))
    }

    private fun finishRunLog(session: Active?, success: Boolean, reason: String) {
        session ?: return
        InternalRunLogStore.finishRun(session.context, session.runId, success, reason, null, System.currentTimeMillis(), null)
    }

    /** Records a wait of the given length as a step; false without an active recording. */
    suspend fun recordManualWait(durationMillis: Long): Boolean =
        record(ManualRecordingCommand("wait", mapOf("durationMs" to durationMillis)))?.success == true

    /** Completes the recording sessionId: its trajectory becomes lastResult. False if it isn't the active one. */
    @Synchronized
    fun completeActive(sessionId: String): Boolean {
        val session = active?.takeIf { it.runId == sessionId } ?: return false
        active = null
        finishRunLog(session, session.actions.isNotEmpty(), if (session.actions.isEmpty()) "no_actions_recorded" else "finished")
        val steps = session.actions.map {
            AndroidGuiTrajectoryAction(
                it.command.tool, it.command.args, it.success,
                it.beforeState?.packageName.orEmpty(), it.afterState?.packageName.orEmpty(),
            )
        }
        lastResult = if (steps.isEmpty()) {
            HumanTrajectoryLearningResult(session.runId, session.name, session.description, "no_actions_recorded")
        } else {
            HumanTrajectoryLearningResult(
                success = true,
                runId = session.runId,
                name = session.name,
                description = session.description,
                actionCount = steps.size,
                summary = steps.joinToString(" → ") { it.tool },
                errorMessage = "",
                actions = steps,
                diagnostics = mapOf("failedActions" to steps.count { !it.success }),
            )
        }
        return true
    }

    /** Drops the active recording without a result. */
    @Synchronized
    fun cancelActive(): Boolean = (active != null).also { finishRunLog(active, false, "cancelled"); active = null }
}

fun HumanTrajectoryLearningResult.toMap(): Map<String, Any?> = mapOf(
    "success" to success, "runId" to runId, "name" to name, "description" to description,
    "actionCount" to actionCount, "summary" to summary, "errorMessage" to errorMessage,
    "actions" to actions.map { it.toMap() }, "diagnostics" to diagnostics,
)
