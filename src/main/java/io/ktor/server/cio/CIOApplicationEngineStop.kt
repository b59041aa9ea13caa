package io.ktor.server.cio

import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.ui.unit.Velocity
import cn.com.cyvera.assists.HumanTrajectoryLearningSession
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.uikit.loader.ManualRecordingControlOverlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the stop work as a lambda; stopSuspend runs only when that lambda is invoked.
 */
internal fun CIOApplicationEngine.stopBlock(
    gracePeriodMillis: Long,
    timeoutMillis: Long,
): suspend CoroutineScope.() -> Unit = {
    stopSuspend(gracePeriodMillis, timeoutMillis)
}

// Fling: nested pre-fling, own fling animation, then nested post-fling with what is left.
internal fun ScrollingLogic.flingBlock(): suspend (Velocity) -> Velocity = { velocity ->
    val preConsumed = nestedScrollDispatcher.dispatchPreFling(velocity)
    val available = velocity - preConsumed
    val velocityLeft = doFlingAnimation(available)
    val postConsumed = nestedScrollDispatcher.dispatchPostFling(available - velocityLeft, velocityLeft)
    velocity - (velocityLeft - postConsumed)
}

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
