package cn.com.cyvera.bot.agent.runtime

import android.util.Log
import androidx.camera.camera2.pipe.CameraController.ControllerState.ERROR
import androidx.camera.camera2.pipe.compat.Camera2CameraController
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.text.selection.MagnifierSpringSpec
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventTimeoutCancellationException
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNodeImpl.PointerEventHandlerCoroutine
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.viewinterop.AndroidViewHolder
import cn.com.cyvera.baselib.database.AgentSessionBinding
import cn.com.cyvera.baselib.privileged.RootAccessController
import cn.com.cyvera.baselib.privileged.RootAccessStatus
import cn.com.cyvera.bot.agent.AgentConversationHistoryRepository
import cn.com.cyvera.bot.agent.AgentConversationHistoryRepositoryDeleteConversationLambda
import cn.com.cyvera.bot.agent.LegacyConversationHistory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException

/** Resolves the thread id bound to a conversation, or null when no binding exists. */
fun historyAccessThreadId(runtime: NaCloudRuntime): suspend (Long) -> String? = { conversationId ->
    val binding: AgentSessionBinding? = runtime.bindings.getBindingByConversationId(conversationId)
    binding?.threadId
}

/** Waits, then restarts the controller unless it is closed or in one of the excluded states. */
fun restartCameraControllerAfterDelay(
    controller: Camera2CameraController,
    delayMillis: Long
): suspend CoroutineScope.() -> Unit = {
    delay(delayMillis)
    synchronized(controller.lock) {
        // The state is checked under the lock only after the delay, because the controller may
        // have closed or changed state while waiting.
        if (!controller.isClosed() &&
            controller.controllerState != ERROR.`INSTANCE$6` &&
            controller.controllerState != ERROR.`INSTANCE$5`
        ) {
            Log.d("CXCP", "Restarting $controller...")
            // Surfaces are registered before the stop and start, all while the lock is still held.
            controller.surfaceTracker.registerAllSurfaces()
            controller.stopLocked()
            controller.startLocked()
        }
    }
}

/**
 * The spring spec is always MagnifierSpringSpec; callers choose only the target.
 */
fun animateMagnifierTo(
    animatable: Animatable<Offset, AnimationVector2D>,
    targetOffset: Offset
): suspend CoroutineScope.() -> Unit = {
    animatable.animateTo(targetOffset, MagnifierSpringSpec)
}

/** Fails the pending pointer await once the timeout has elapsed. */
fun timeoutPointerAwaiter(
    handler: PointerEventHandlerCoroutine<*>,
    timeoutMillis: Long
): suspend CoroutineScope.() -> Unit = {
    delay(timeoutMillis - 8L)
    delay(8L)
    handler.pointerAwaiter?.resumeWith(Result.failure(PointerEventTimeoutCancellationException(timeoutMillis)))
}

/**
 * The result of dispatchPreFling is discarded; the lambda returns Unit.
 */
fun dispatchHeldViewPreFling(
    holder: AndroidViewHolder,
    velocity: Velocity
): suspend CoroutineScope.() -> Unit = {
    holder.dispatcher.dispatchPreFling(velocity)
}

/** Probes root access and publishes the result if the probed generation is still current. */
fun probeRootAccess(
    controller: RootAccessController,
    generation: Long
): suspend CoroutineScope.() -> Unit = {
    val status: RootAccessStatus = try {
        controller.probe()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being recorded as
        // UNAVAILABLE.
        throw e
    } catch (e: Exception) {
        // Any other probe failure counts as UNAVAILABLE rather than propagating.
        RootAccessStatus.UNAVAILABLE
    }
    synchronized(controller.lock) {
        // A probe that finishes after root access was disabled or after a newer generation began
        // is dropped, so it cannot overwrite newer state.
        if (controller.snapshot.enabled && controller.snapshot.generation == generation) {
            // Only GRANTED stores true; every other status, including a failed probe, stores
            // false.
            controller.preferences.setPreviouslyGranted(status == RootAccessStatus.GRANTED)
            controller.mutableState.value = controller.snapshot.copy(status = status)
        }
    }
}

/**
 * Clears legacy history for this conversation under all four listed kinds.
 */
fun clearLegacyConversation(
    repository: AgentConversationHistoryRepository,
    conversationId: Long
): suspend CoroutineScope.() -> Unit = {
    val legacyHistory: LegacyConversationHistory = repository.legacyHistory
    legacyHistory.clear(
        conversationId,
        listOf("agent", "chat_only", "openclaw", "subagent"),
        AgentConversationHistoryRepositoryDeleteConversationLambda(conversationId, null)
    )
}
