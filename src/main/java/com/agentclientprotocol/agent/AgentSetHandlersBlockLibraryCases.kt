/*
 * Here stand the bodies of AgentSetHandlersBlock that copied libraries' own internals, which no app
 * code reaches (README, "Left out"): camera2-pipe's torch and capture-sequence bodies, Compose's text
 * toolbar and tooltip bodies, and DataStore's transformAndWrite pass-through. Kept as they came; not
 * built (app/not-built.txt, section 1).
 */
package com.agentclientprotocol.agent

import android.util.Log
import androidx.camera.camera2.impl.UseCaseCameraRequestControlImpl
import androidx.camera.camera2.pipe.compat.Camera2CaptureSequence
import androidx.camera.camera2.pipe.graph.CameraGraphSessionImpl
import androidx.camera.core.Logger
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.material3.TooltipStateImpl
import java.util.concurrent.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class AgentSetHandlersBlockLibraryCases {

    suspend fun setTorchOnAsync(impl: UseCaseCameraRequestControlImpl): Any? {
        if (Logger.isLogLevelEnabled("CXCP", 3)) {
            Log.d("CXCP", "UseCaseCameraRequestControlImpl#setTorchOnAsync")
        }
        return try {
            val graph = impl.useCaseGraphContext.graph
            // use closes the acquired session even if setTorchOn throws.
            graph.acquireSession().use { session ->
                (session as CameraGraphSessionImpl).setTorchOn()
            }
        } catch (e: CancellationException) {
            if (Logger.isLogLevelEnabled("CXCP", 3)) {
                Log.d("CXCP", "Cannot acquire the CameraGraph.Session", e)
            }
            // A CancellationException here is turned into submitFailedResult instead of being
            // rethrown to the caller.
            UseCaseCameraRequestControlImpl.submitFailedResult
        }
    }

    suspend fun awaitCaptureStarted(sequence: Camera2CaptureSequence) {
        sequence.hasStarted.await()
    }

    suspend fun showTextToolbar(manager: TextFieldSelectionManager) {
        manager.updateClipboardEntry()
        val contextTextAndSelection = manager.getContextTextAndSelection()
        if (contextTextAndSelection != null) {
            val text = contextTextAndSelection.first
            val selection = contextTextAndSelection.second
            val platformSelectionBehaviors = manager.platformSelectionBehaviors
            if (platformSelectionBehaviors != null) {
                // Only a non-empty, non-collapsed selection is handed to the platform behaviors.
                if (text.isNotEmpty() && !selection.collapsed) {
                    // updateSelection runs in the behaviors' own coroutine context, and this
                    // function waits for it to finish.
                    withContext(platformSelectionBehaviors.coroutineContext) {
                        platformSelectionBehaviors.updateSelection(text, selection)
                    }
                }
            }
        }
        // This flag is set on every path, including when there is no text, no selection or no
        // platform behaviors.
        manager.textToolbarShownViaProvider = true
    }

    suspend fun awaitTooltipState(impl: TooltipStateImpl) {
        // The coroutine stays suspended until whatever holds impl.job resumes it. Cancelling the
        // caller cancels that stored continuation.
        suspendCancellableCoroutine<Unit> { continuation ->
            impl.transition.targetState = true
            impl.job = continuation
        }
    }

    suspend fun transformAndWrite(block: suspend () -> Any?): Any? {
        return block()
    }
}
