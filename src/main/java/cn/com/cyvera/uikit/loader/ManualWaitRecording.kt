package cn.com.cyvera.uikit.loader

import cn.com.cyvera.assists.HumanTrajectoryLearningSession
import cn.com.cyvera.baselib.util.OmniLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The wait is recorded only once the touch-blocking mask is confirmed; otherwise only the failure
 * callback runs.
 */
internal fun manualWaitBlock(
    durationMillis: Long,
    timeoutMillis: Long,
): suspend CoroutineScope.() -> Unit = {
    val hasMask = ManualRecordingControlOverlay.ensureTouchRecordingBlocked(null)
    if (!hasMask) {
        withContext(Dispatchers.Main) {
            ManualRecordingControlOverlay.onTouchRecordingBlockFailed()
        }
    } else {
        // A thrown error is logged and counted as failure, so onManualWaitFinished is still
        // reached.
        val manualWaitSucceeded = runCatching {
            HumanTrajectoryLearningSession.recordManualWait(durationMillis)
        }.getOrElse { error ->
            OmniLog.e(
                "ManualRecordingControlOverlay",
                "manual wait action failed: " + error.message,
                error
            )
            false
        }

        // Both overlay callbacks are invoked on the main dispatcher.
        withContext(Dispatchers.Main) {
            ManualRecordingControlOverlay.onManualWaitFinished(
                manualWaitSucceeded,
                timeoutMillis
            )
        }
    }
}
