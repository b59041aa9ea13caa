package com.renvalin.agent

import android.util.Log
import androidx.camera.camera2.impl.UseCaseCameraRequestControlImpl
import androidx.camera.camera2.pipe.compat.Camera2CaptureSequence
import androidx.camera.camera2.pipe.graph.CameraGraphSessionImpl
import androidx.camera.core.Logger
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.material3.TooltipStateImpl
import cn.com.cyvera.baselib.account.OmniAccount
import cn.com.cyvera.baselib.llm.chatgpt.ChatGptOAuthManager
import cn.com.cyvera.bot.activity.MainActivity
import cn.com.cyvera.bot.agent.runtime.XiaowanAgentSession
import com.renvalin.common.Event
import com.renvalin.model.AcceptNesNotification
import com.renvalin.model.AvailableCommand
import com.renvalin.model.CloseNesRequest
import com.renvalin.model.DidChangeDocumentNotification
import com.renvalin.model.DidCloseDocumentNotification
import com.renvalin.model.DidFocusDocumentNotification
import com.renvalin.model.DidOpenDocumentNotification
import com.renvalin.model.DidSaveDocumentNotification
import com.renvalin.model.PromptResponse
import com.renvalin.model.RejectNesNotification
import com.renvalin.model.SessionUpdate
import com.renvalin.model.StopReason
import com.renvalin.model.SuggestNesRequest
import com.renvalin.protocol.ProtocolOptions
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Request

class AgentSetHandlersBlock {

    suspend fun cancelSessionWrapper(wrapper: Agent.SessionWrapper) {
        wrapper.cancel()
    }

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

    suspend fun revokeOtherSessions(): Map<String, Any?> {
        val repository = OmniAccount.repository()
        val result = repository.authorized(true, repository.remote::revokeOtherSessions)
        // Gives a one-entry, read-only map keyed "revoked".
        return Collections.singletonMap("revoked", result)
    }

    suspend fun accessToken(options: ProtocolOptions): Any? {
        return ChatGptOAuthManager.requireCoordinator().accessToken(options.protocolDebugName, options)
    }

    suspend fun sendCancelled(scope: ProducerScope<Event>) {
        val event = Event.PromptResponseEvent(PromptResponse(StopReason.CANCELLED))
        // send suspends while the channel is full.
        scope.send(event)
    }

    suspend fun publishAvailableCommands(session: XiaowanAgentSession) {
        // The update always carries a single default-constructed command.
        session.publishUpdate(session.sessionId, SessionUpdate.AvailableCommandsUpdate(listOf(AvailableCommand())))
    }

    suspend fun requestRootAccess(builder: Request.Builder): Map<String, Any>? {
        val activity = builder.url as MainActivity
        return cn.com.cyvera.bot.manager.requestRootAccess(activity)
    }

    // The NES handlers below have no session bound, so each call fails with a NullPointerException.
    suspend fun suggestNes(request: SuggestNesRequest): Any? {
        throw NullPointerException()
    }

    suspend fun closeNes(request: CloseNesRequest): Any? {
        throw NullPointerException()
    }

    suspend fun acceptNes(notification: AcceptNesNotification) {
        throw NullPointerException()
    }

    suspend fun rejectNes(notification: RejectNesNotification) {
        throw NullPointerException()
    }

    suspend fun didOpenDocument(notification: DidOpenDocumentNotification) {
        throw NullPointerException()
    }

    suspend fun didChangeDocument(notification: DidChangeDocumentNotification) {
        throw NullPointerException()
    }

    suspend fun didCloseDocument(notification: DidCloseDocumentNotification) {
        throw NullPointerException()
    }

    suspend fun didSaveDocument(notification: DidSaveDocumentNotification) {
        throw NullPointerException()
    }

    suspend fun didFocusDocument(notification: DidFocusDocumentNotification) {
        throw NullPointerException()
    }

    suspend fun joinJob(job: Job) {
        job.join()
    }
}
