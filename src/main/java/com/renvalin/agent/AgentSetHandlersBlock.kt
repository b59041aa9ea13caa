package com.renvalin.agent

import android.util.Log
import androidx.camera.camera2.impl.UseCaseCameraRequestControlImpl
import androidx.camera.camera2.pipe.compat.Camera2CaptureSequence
import androidx.camera.camera2.pipe.graph.CameraGraphSessionImpl
import androidx.camera.core.Logger
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.material3.TooltipStateImpl
import cn.com.cyvera.baselib.llm.chatgpt.ChatGptOAuthManager
import cn.com.cyvera.bot.agent.runtime.XiaowanAgentSession
import com.renvalin.model.AvailableCommand
import com.renvalin.model.SessionUpdate
import com.renvalin.protocol.ProtocolOptions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class AgentSetHandlersBlock {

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

    suspend fun accessToken(options: ProtocolOptions): Any? {
        return ChatGptOAuthManager.requireCoordinator().accessToken(options.protocolDebugName, options)
    }

    suspend fun publishAvailableCommands(session: XiaowanAgentSession) {
        // The update always carries a single default-constructed command.
        session.publishUpdate(session.sessionId, SessionUpdate.AvailableCommandsUpdate(listOf(AvailableCommand())))
    }

    suspend fun joinJob(job: Job) {
        job.join()
    }
}
