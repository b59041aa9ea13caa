package cn.com.cyvera.assists.task.recording

import cn.com.cyvera.baselib.runlog.State

/** A recorded step: the action, whether it went through, and the screens before and after it. */
data class ManualRecordedAction(
    val command: ManualRecordingCommand,
    val success: Boolean,
    val beforeState: State?,
    val afterState: State?,
    val displayWidth: Int,
    val displayHeight: Int,
    val recordedAtMs: Long,
)
