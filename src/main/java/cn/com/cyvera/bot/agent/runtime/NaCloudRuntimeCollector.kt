package cn.com.cyvera.bot.agent.runtime

import android.util.Log
import androidx.camera.camera2.pipe.CameraController
import androidx.camera.camera2.pipe.CameraId
import androidx.camera.camera2.pipe.compat.`Camera2CameraAvailabilityMonitor$startMonitoring$2`
import androidx.camera.camera2.pipe.compat.Camera2CameraController
import androidx.camera.camera2.pipe.compat.CameraState
import androidx.camera.camera2.pipe.compat.CameraStateClosed
import androidx.camera.camera2.pipe.compat.CameraStateClosing
import androidx.camera.camera2.pipe.compat.CameraStateOpen
import androidx.camera.camera2.pipe.compat.CaptureSessionState
import androidx.camera.camera2.pipe.compat.`CaptureSessionState$cameraDevice$2$1`
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.material.ripple.AndroidRippleNode
import androidx.compose.material.ripple.DefaultTweenSpec
import androidx.compose.material.ripple.`RippleNode$onAttach$1`
import androidx.compose.material3.`DelegatingThemeAwareRippleNode$$ExternalSyntheticLambda0`
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.invalidateDraw
import androidx.navigation.compose.`NavHostKt$NavHost$20$1`
import androidx.room.concurrent.CloseBarrier
import androidx.work.impl.constraints.ConstraintsState
import androidx.work.impl.constraints.OnConstraintsStateChangedListener
import androidx.work.impl.model.WorkSpec
import cn.com.cyvera.bot.App
import cn.com.cyvera.bot.mcp.WebChatRoutes
import cn.com.cyvera.bot.webchat.ConversationDomainService
import cn.com.cyvera.bot.webchat.RealtimeEvent
import java.io.Writer
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import io.ktor.server.application.ServerConfig

// Several flow collectors share this class; kind selects which one runs.
private class NaCloudRuntimeCollector(
    private val kind: Int,
    private val previous: Any?,
    private val thisRef: Any?
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
            // Accepts a Long or any other Number. A non-number value throws ClassCastException.
            val generation = value as? Long
                ?: (value as Number).toLong()
val connection = thisRef as NaCloudRuntime
val latest = previous as Ref.LongRef
            // A new generation drops managed prompts from older generations, clears the cached
            // status and restarts history sync. Unmanaged prompts are kept.
            if (generation != latest.element) {
                    // Keys are collected before any removal, so the entries are not modified while
                    // being iterated.
                    val dropped =
                connection.promptOwners.entries
                    .filter { it.value.managed && it.value.generation != generation }
                    .map { it.key }
                // Each dropped key leaves all three maps together, and its running prompt is
                // cancelled.
                dropped.forEach { sessionKey ->
                    connection.prompts.remove(sessionKey)?.cancel()
                    connection.promptInputs.remove(sessionKey)
                    connection.promptOwners.remove(sessionKey)
                }
                connection.cachedStatus = emptyMap()
                connection.restartHistorySync()
            }
            // Recorded even when unchanged, so only a real change triggers the cleanup.
            latest.element = generation
        }
            1 -> {
            val next = value as CameraId
    // Only the awaited camera id completes the listeners. Other ids are ignored.
    if (next.value == previous as String) {
              Log.d("CXCP", "$next has become available! Notifying listeners...")
              (thisRef as `Camera2CameraAvailabilityMonitor$startMonitoring$2`).listeners.forEach { it.complete(Unit) }
    }
}
            2 -> {
            val state = value as CameraState
              val sessionStateRef = previous as Ref.ObjectRef<CaptureSessionState>

              when (state) {
                is CameraStateOpen -> {
                  val cameraDevice = state.cameraDevice
                  val sessionState = sessionStateRef.element
                  // Checked under the session lock, so a device never attaches to a session that
                  // is already closing or closed.
                  synchronized(sessionState.lock) {
                    if (
                      sessionState.state != CaptureSessionState.State.CLOSING &&
                        sessionState.state != CaptureSessionState.State.CLOSED
                    ) {
                      sessionState._cameraDevice = cameraDevice
                      sessionState.scope.launch(
                        block = `CaptureSessionState$cameraDevice$2$1`(sessionState, null, 0)
                          as suspend CoroutineScope.() -> Unit
                      )
                    }
                  }
                }
                is CameraStateClosing -> {
                  // Closing and closed both shut the session down. Only closed goes on to update
                  // the controller.
                  sessionStateRef.element.shutdown()
                }
                is CameraStateClosed -> {
                  sessionStateRef.element.shutdown()

                  val controller = thisRef as Camera2CameraController
                  synchronized(controller.lock) {
                    // A controller that is already closed ignores the event and is not restarted.
                    if (!controller.isClosed) {
                      val cameraErrorCode = state.cameraErrorCode
                      if (cameraErrorCode != null) {
                        controller.lastCameraError = cameraErrorCode

                        // Codes 6, 1 and 2 set the disconnected error state. Any other code sets
                        // the generic ERROR state.
                        when (cameraErrorCode.value) {
                          6, 1, 2 -> {
                            controller.controllerState = CameraController.ControllerState.ERROR.`INSTANCE$3`
                            Log.d("CXCP", "$controller is disconnected")
                          }
                          else -> {
                            controller.controllerState = CameraController.ControllerState.ERROR
                            Log.d("CXCP", "$controller encountered error: $cameraErrorCode")
                          }
                        }
                      } else {
                        // A close without an error code gets its own state.
                        controller.controllerState = CameraController.ControllerState.ERROR.`INSTANCE$5`
                      }

                      // Surfaces are unregistered before the restart, so the restart does not
                      // reuse them.
                      controller.surfaceTracker.unregisterAllSurfaces()
                      controller.tryRestart()
                    }
                  }
                }
              }
}
            3 -> {
            val position = value as Offset
    val finalPosition = position.packedValue
    val currentOffset = previous as Animatable<Offset, *>
    val currentPosition = currentOffset.value.packedValue
    // 9205357640488583168 is the packed pair of NaN coordinates (an unspecified offset).
    val isFinalFinite =
      finalPosition and 0x7fffffff7fffffffL != 9205357640488583168L
    val isPositionFinite =
      currentPosition and 0x7fffffff7fffffffL != 9205357640488583168L
    // Snaps when either offset is unspecified or the low 32 bits of both packed values are equal.
    // Otherwise it animates.
    if (
      !isFinalFinite || !isPositionFinite ||
        Float.fromBits((currentPosition and 0xffffffffL).toInt()) ==
        Float.fromBits((finalPosition and 0xffffffffL).toInt())
    ) {
      currentOffset.snapTo(position)
    } else {
                    (thisRef as CoroutineScope).launch(
        block = `NaCloudRuntime$historyAccess$1`(currentOffset, finalPosition, null, 2)
          as suspend CoroutineScope.() -> Unit
      )
    }
}
            4 -> {
            val interaction = value as Interaction
    val node = previous as AndroidRippleNode
    // Press interactions wait in a queue until the node has a valid size.
    if (interaction is PressInteraction) {
      if (node.hasValidSize) {
        node.handlePressInteraction(interaction)
      } else {
        node.pendingInteractions.add(interaction)
      }
    } else {
                    val scope = thisRef as CoroutineScope
      var stateLayer = node.stateLayer
      // The state layer is created lazily on the first non-press interaction and drawing is
      // invalidated.
      if (stateLayer == null) {
        val bounded = node.bounded
        val rippleAlpha = node.rippleAlpha
        stateLayer = ServerConfig()
        stateLayer.developmentMode = bounded
        stateLayer.environment = rippleAlpha
        stateLayer.modules = Animatable(0.0f)
        stateLayer.watchPaths = ArrayList<Any?>()
        node.invalidateDraw()

        node.stateLayer = stateLayer
      }
      val currentInteractions = stateLayer.watchPaths as ArrayList<Any?>
      // End events remove their matching start. Unknown interactions return early and leave the
      // state untouched.
      when (interaction) {
        is HoverInteraction.Enter -> currentInteractions.add(interaction)
        is HoverInteraction.Exit -> currentInteractions.remove(interaction.enter)
        is FocusInteraction.Focus -> currentInteractions.add(interaction)
        is FocusInteraction.Unfocus -> currentInteractions.remove(interaction.focus)
        is DragInteraction.Start -> currentInteractions.add(interaction)
        is DragInteraction.Stop -> currentInteractions.remove(interaction.start)
        is DragInteraction.Cancel -> currentInteractions.remove(interaction.start)
        else -> return
      }
      // The most recent active interaction wins. For example, hover then focus targets focus at
      // 0.1 alpha.
      val targetInteraction = currentInteractions.lastOrNull() as Interaction?

      if (stateLayer.parentCoroutineContext as Interaction? != targetInteraction) {
        if (targetInteraction != null) {
          (stateLayer.environment as `DelegatingThemeAwareRippleNode$$ExternalSyntheticLambda0`).invoke()
          val rippleEndAlpha =
            when (targetInteraction) {
              is HoverInteraction.Enter -> 0.08f
              is FocusInteraction.Focus -> 0.1f
              is DragInteraction.Start -> 0.16f
              else -> 0f
            }
          val alphaTransitionSpec =
            if (
              targetInteraction is FocusInteraction.Focus ||
                targetInteraction is DragInteraction.Start
            ) {
              // Focus and drag fade in over 45 ms linearly. Hover uses the default tween.
              TweenSpec(durationMillis = 45, easing = LinearEasing)
            } else {
              DefaultTweenSpec
            }
          scope.launch(
            block = `NavHostKt$NavHost$20$1`(stateLayer, rippleEndAlpha, alphaTransitionSpec, null, 2)
              as suspend CoroutineScope.() -> Unit
          )
        } else {
          val lastInteraction = stateLayer.parentCoroutineContext as Interaction?
          val alphaTransitionSpec =
            if (
              lastInteraction is HoverInteraction.Enter ||
                lastInteraction is FocusInteraction.Focus
            ) {
              DefaultTweenSpec
            } else if (lastInteraction is DragInteraction.Start) {
              // Leaving a drag fades out over 150 ms linearly.
              TweenSpec(durationMillis = 150, easing = LinearEasing)
            } else {
              DefaultTweenSpec
            }
          scope.launch(
            block = `RippleNode$onAttach$1`(stateLayer, alphaTransitionSpec, null, 25)
              as suspend CoroutineScope.() -> Unit
          )
        }
        // Stored so the next event compares against it.
        stateLayer.parentCoroutineContext = targetInteraction
      }
    }
}
            5 -> {
            val state = value as ConstraintsState
    (previous as OnConstraintsStateChangedListener).onConstraintsStateChanged(thisRef as WorkSpec, state)
}
            6 -> emitRealtimeEvent(value as RealtimeEvent)
            else -> {
            val generation = value as? Long
                ?: (value as Number).toLong()
val application = thisRef as App
                val latest = previous as Ref.LongRef
                // Only a change of generation reads the settings. Delivery is disabled when they
                // are enabled and not in development mode.
                if (generation != latest.element) {
                    val settings = CloseBarrier(application, 20).read()
                    if (settings.enabled && !settings.development) NaNotificationDelivery.disable(application)
                }
                latest.element = generation
            }
        }
    }

    private suspend fun emitRealtimeEvent(next: RealtimeEvent) {
        val sender = thisRef as Writer
        // A missing or non-numeric conversationId counts as absent, so the event is always sent.
        val conversationId = (next.data["conversationId"] as? Number)?.toLong()
        // Events for a conversation the reader cannot read are skipped.
        if (conversationId != null && !(previous as ConversationDomainService).naAccess.canRead(conversationId)) return
        // Server-sent events framing: the blank line after data ends the event.
        sender.write("id: ${next.id}\n")
        sender.write("event: ${next.event}\n")
        sender.write("data: ${WebChatRoutes.gson.toJson(next.data)}\n\n")
        // Flushed after every event so the client receives it immediately.
        sender.flush()
    }
}
