package cn.com.cyvera.assists

import cn.com.cyvera.assists.task.recording.ManualRecordedAction
import cn.com.cyvera.baselib.runlog.State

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
