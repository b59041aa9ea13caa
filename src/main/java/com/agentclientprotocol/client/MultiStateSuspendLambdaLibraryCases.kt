/*
 * Packs many unrelated suspend bodies into one class: the constructor's classId picks a branch in
 * invoke, and up to four captured values travel in arg0 to arg3, which each branch casts back to
 * the types it needs. A caller builds an instance with a branch number and its captures, then
 * calls invoke with the single runtime value that branch expects (a request, routing context,
 * scope, collector, cursor or sharing command), or with any value when the branch takes none. The
 * branches cover ACP elicitation and session paging, web chat routes, method-channel replies,
 * terminal setup, selectors, SSE and flow sharing. The last branch builds classId 28 instances
 * itself to react to sharing commands, so those two branches work as a pair. Pairing an id with
 * the wrong captures or argument fails with a ClassCastException when invoked.
 *
 * Here stand the cases of MultiStateSuspendLambda that copied libraries' own internals, which no
 * app code reaches (README, "Left out"): the ACP SDK's client elicitation routing (0), session-list
 * paging (16, 18, 19) and request cancellation (17), Ktor's selector loop (24), JSON stream writer
 * (25) and SSE session (26), and kotlinx.coroutines' shareIn launch on its internal NO_VALUE (28
 * and the last). Kept as they came; not built (app/not-built.txt, section 1).
 */
package com.agentclientprotocol.client

import androidx.compose.ui.input.pointer.util.Lsq2VelocityTracker
import androidx.room.concurrent.CloseBarrier
import androidx.work.Configuration
import androidx.work.impl.WorkLauncherImpl
import cn.com.cyvera.bot.agent.runtime.AcpRuntimeConnection
import cn.com.cyvera.bot.agent.runtime.LocalAcpRuntime
import com.agentclientprotocol.agent.RemoteClientSessionOperations
import com.agentclientprotocol.model.AcpMethod
import com.agentclientprotocol.model.CancelRequestNotification
import com.agentclientprotocol.model.CreateElicitationRequest
import com.agentclientprotocol.model.CreateElicitationResponse
import com.agentclientprotocol.model.ElicitationScope
import com.agentclientprotocol.model.ListSessionsRequest
import com.agentclientprotocol.model.ListSessionsResponse
import com.agentclientprotocol.protocol.JsonRpcException
import com.agentclientprotocol.protocol.OutgoingRequestId
import com.agentclientprotocol.protocol.Protocol
import com.agentclientprotocol.protocol.convertJsonRpcExceptionIfPossible
import com.agentclientprotocol.protocol.invoke
import com.agentclientprotocol.protocol.jsonRpcMethodNotFound
import com.agentclientprotocol.protocol.logger
import com.agentclientprotocol.protocol.sendRequest
import com.agentclientprotocol.rpc.RequestId
import io.ktor.events.Events
import io.ktor.http.URLParserException
import io.ktor.network.selector.ActorSelectorManager
import io.ktor.network.selector.SelectableBase
import io.ktor.server.sse.DefaultServerSSESession
import io.ktor.server.sse.SSEServerContent
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.NO_VALUE
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

class MultiStateSuspendLambdaLibraryCases(private val classId: Int, private val arg0: Any?, private val arg1: Any?, private val arg2: Any?, private val arg3: Any?) :
    suspend (Any?) -> Any? {

    /**
     * Dispatches on classId and casts p1 to the parameter type of the chosen branch. Branches that
     * take no parameter ignore p1, and every id outside 0 to 28 falls through to launchSharing.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(p1: Any?): Any? = when (classId) {
        0 -> createElicitation(p1 as CreateElicitationRequest)
        16 -> requestSessionPage(p1 as String?)
        17 -> cancelOutgoingRequest()
        18 -> handlePaginatedRequest(p1 as ListSessionsRequest)
        19 -> emitAllPages(p1 as FlowCollector<Any?>)
        24 -> runSelector()
        25 -> serializeToStream(p1 as OutputStream)
        26 -> runSseSession(p1 as CoroutineScope)
        28 -> applySharingCommand(p1 as SharingCommand)
        else -> launchSharing()
    }

    /**
     * Finds the session an elicitation belongs to and lets that session's operations answer it. A
     * Session scope names its session id directly. A Request scope names an outgoing request id,
     * and the session is looked up from that request. When a session is found, the response is
     * passed to trackUrlElicitationIfAccepted together with the request mode before it is
     * returned.
     */
    private suspend fun createElicitation(request: CreateElicitationRequest): CreateElicitationResponse {
        val client = arg0 as Configuration
        return when (val scope = request.scope) {
            is ElicitationScope.Session -> {
                val session = client.getSessionOrThrow(scope.sessionId)
                // The session's operations must implement RemoteClientSessionOperations. Otherwise
                // the call ends with a JSON-RPC method-not-found error that names the elicitation
                // method.
                val operations = session.operations as? RemoteClientSessionOperations
                    ?: jsonRpcMethodNotFound(
                        "Session object does not implement " +
                            RemoteClientSessionOperations::class.simpleName +
                            " to handle method " + AcpMethod.ClientMethods.V1.ElicitationCreate
                    )
                // The elicitation runs through executeWithSession. The response is handed to
                // trackUrlElicitationIfAccepted before it is returned, so the tracking step sees
                // every answer given for this session.
                val response = session.executeWithSession { operations.createElicitation(request) }
                client.trackUrlElicitationIfAccepted(request.mode, response, scope.sessionId)
                response
            }
            is ElicitationScope.Request -> {
                val protocol = client.executor as Protocol
                // Reads the current snapshot of pending outgoing requests. The result is null when
                // no entry exists for this id or the entry carries no session id, and that null
                // case goes to the local runtime branch below.
                val sessionId = protocol.pendingOutgoingRequests.value[OutgoingRequestId(scope.requestId)]?.sessionId
                if (sessionId != null) {
                    val session = client.getSessionOrThrow(sessionId)
                    val operations = session.operations as? RemoteClientSessionOperations
                        ?: jsonRpcMethodNotFound(
                            "Session object does not implement " +
                                RemoteClientSessionOperations::class.simpleName +
                                " to handle method " + AcpMethod.ClientMethods.V1.ElicitationCreate
                        )
                    val response = session.executeWithSession { operations.createElicitation(request) }
                    client.trackUrlElicitationIfAccepted(request.mode, response, sessionId)
                    response
                } else {
                    // Requests without a known session go to the local runtime
                    val taskExecutor = client.taskExecutor as WorkLauncherImpl
                    (taskExecutor.processor as LocalAcpRuntime)
                        .awaitElicitation(request, null, taskExecutor.workTaskExecutor as AcpRuntimeConnection)
                }
            }
        }
    }

    /**
     * Requests one page of the session list. The two values from arg1 and arg2 stay the same for
     * every page, while the cursor changes; a null cursor asks for the first page.
     */
    private suspend fun requestSessionPage(cursor: String?): Any? {
        val protocol = (arg0 as Configuration).executor as Protocol
        return protocol.sendRequest(
            AcpMethod.AgentMethods.V1.SessionList,
            ListSessionsRequest(arg1 as String?, cursor, arg2 as List<*>?)
        )
    }

    /**
     * First sends a cancel notification that carries the request id and the cause message. Unless
     * the local deferred is already cancelled, it then waits up to
     * gracefulRequestCancellationTimeout for the peer to answer. Every outcome of that wait is
     * only logged and is never rethrown.
     */
    private suspend fun cancelOutgoingRequest(): Any? {
        val protocol = arg0 as Protocol
        val id = arg1 as RequestId
        val cause = arg2 as CancellationException
        val deferred = arg3 as CompletableDeferred<*>
        AcpMethod.MetaMethods.CancelRequest.invoke(protocol, CancelRequestNotification(id, cause.message))
        if (deferred.isCancelled) {
            return Unit
        }
        try {
            // Give the peer a chance to answer the cancelled request
            withTimeout(protocol.options.gracefulRequestCancellationTimeout) { deferred.await() }
        } catch (e: TimeoutCancellationException) {
            logger.trace(e) { "Request $id was not answered after cancellation" }
        } catch (e: CancellationException) {
            logger.trace(e) { "Request $id was cancelled" }
        } catch (e: JsonRpcException) {
            // A JSON-RPC error that converts to a cancellation is logged at trace level. Any other
            // converted error is logged at warn level.
            val converted = convertJsonRpcExceptionIfPossible(e)
            if (converted is CancellationException) {
                logger.trace(converted) { "Request $id was cancelled by the peer" }
            } else {
                logger.warn(converted) { "Request $id failed after cancellation" }
            }
        } catch (e: Exception) {
            logger.warn(e) { "Request $id failed after cancellation" }
        }
        // Every path that gets this far cancels the deferred. Cancelling a deferred that has
        // already completed has no effect.
        deferred.cancel()
        return Unit
    }

    /**
     * Hands the request and the handler from arg1 to next on arg0. The callback pairs the original
     * request with each value through the arg2 function.
     */
    private suspend fun handlePaginatedRequest(request: ListSessionsRequest): Any? {
        val tracker = arg0 as Lsq2VelocityTracker
        @Suppress("UNCHECKED_CAST")
        val handler = arg1 as suspend (ListSessionsRequest) -> Any?
        @Suppress("UNCHECKED_CAST")
        val withCursor = arg2 as (ListSessionsRequest, Any?) -> Any?
        return tracker.next(request, handler) { value: Any? -> withCursor(request, value) }
    }

    /**
     * Emits every session of each page in order. For example, if the first fetch with a null
     * cursor returns cursor "c1" and the fetch for "c1" returns no cursor, the method makes two
     * fetches and then returns. A page with no sessions but with a cursor still leads to another
     * fetch.
     */
    private suspend fun emitAllPages(collector: FlowCollector<Any?>): Any? {
        @Suppress("UNCHECKED_CAST")
        val fetchPage = arg0 as suspend (String?) -> ListSessionsResponse
        var page = fetchPage(null)
        while (true) {
            for (session in page.sessions) {
                collector.emit(session)
            }
            val nextCursor = page.nextCursor ?: return Unit
            page = fetchPage(nextCursor)
        }
    }

    /**
     * Opens a selector, publishes it in selectorRef and runs process over the selection queue.
     * Whether process returns or throws, the manager is marked closed, the queue is closed,
     * selectorRef is cleared and suspensions on the selector are cancelled. A throwable from
     * process is not rethrown; it is passed as the cause to cancelAllSuspensions.
     */
    private suspend fun runSelector(): Any? {
        val manager = arg0 as ActorSelectorManager
        // A null selector raises an error before selectorRef or any other manager state is
        // changed.
        val selector = manager.provider.openSelector() ?: error("openSelector() = null")
        manager.selectorRef = selector
        selector.use { openSelector ->
            try {
                manager.process(manager.selectionQueue, openSelector)
            } catch (cause: Throwable) {
                manager.closed = true
                manager.selectionQueue.close()
                ActorSelectorManager.cancelAllSuspensions(openSelector, cause)
            } finally {
                manager.closed = true
                manager.selectionQueue.close()
                manager.selectorRef = null
                ActorSelectorManager.cancelAllSuspensions(openSelector, null)
            }
            // Drains the selectables still waiting in the closed queue and cancels each one's
            // suspensions with a selector-closed exception. The selector itself is closed by use
            // after this loop.
            while (true) {
                val pending = manager.selectionQueue.removeFirstOrNull() as SelectableBase? ?: break
                ActorSelectorManager.cancelAllSuspensions(
                    pending,
                    ClosedSendChannelException("Failed to apply interest: selector closed")
                )
            }
        }
        return Unit
    }

    private suspend fun serializeToStream(stream: OutputStream): Any? {
        // Serializes the flow from arg2 through serializeJson on arg1, writing to the stream with
        // the charset from arg0.
        val writer = OutputStreamWriter(stream, arg0 as Charset)
        (arg1 as Events).serializeJson(arg2 as Flow<*>, writer)
        return Unit
    }

    private suspend fun runSseSession(scope: CoroutineScope): Any? {
        @Suppress("UNCHECKED_CAST")
        val sessionRef = arg0 as Ref.ObjectRef<DefaultServerSSESession?>
        val content = arg2 as SSEServerContent
        // Builds the SSE session on the channel from arg1, using the call from content and the
        // scope's coroutine context. The session is stored in the shared ObjectRef before handle
        // runs, so the caller can reach it while the handler is still active.
        val session = DefaultServerSSESession(arg1 as ByteWriteChannel, content.call, scope.coroutineContext)
        sessionRef.element = session
        content.handle(session)
        return Unit
    }

    /**
     * Reacts to one sharing command. START collects upstream into the shared flow until the
     * collection is cancelled. When driven by collectLatest in launchSharing, a new command
     * cancels a running START, so STOP needs no work of its own.
     */
    private suspend fun applySharingCommand(command: SharingCommand): Any? {
        @Suppress("UNCHECKED_CAST")
        val upstream = arg0 as Flow<Any?>
        @Suppress("UNCHECKED_CAST")
        val shared = arg1 as MutableSharedFlow<Any?>
        val initialValue = arg2
        when (command) {
            SharingCommand.START -> upstream.collect(shared)
            SharingCommand.STOP -> {}
            // With no initial value, marked by NO_VALUE, the replay cache is cleared. Otherwise
            // the initial value is emitted with tryEmit, so new subscribers see it.
            SharingCommand.STOP_AND_RESET_REPLAY_CACHE -> {
                if (initialValue === NO_VALUE) {
                    shared.resetReplayCache()
                } else {
                    shared.tryEmit(initialValue)
                }
            }
        }
        return Unit
    }

    private suspend fun launchSharing(): Any? {
        val started = arg0 as SharingStarted
        @Suppress("UNCHECKED_CAST")
        val upstream = arg1 as Flow<Any?>
        @Suppress("UNCHECKED_CAST")
        val shared = arg2 as MutableSharedFlow<Any?>
        val initialValue = arg3
        // Eagerly collects at once. Lazily waits until the subscription count first goes above
        // zero and then collects without stopping. Any other strategy is driven by its command
        // flow over the subscription count.
        when {
            started === SharingStarted.Eagerly -> upstream.collect(shared)
            started === SharingStarted.Lazily -> {
                shared.subscriptionCount.first { it > 0 }
                upstream.collect(shared)
            }
            else -> {
                // Builds a classId 28 instance with the same upstream, shared flow and initial
                // value. The fourth capture is unused by that branch.
                @Suppress("UNCHECKED_CAST")
                val onCommand = MultiStateSuspendLambda(28, upstream, shared, initialValue, null)
                    as suspend (SharingCommand) -> Unit
                // distinctUntilChanged drops a command that repeats the previous one, and
                // collectLatest cancels the handling of the previous command when a different one
                // arrives.
                started.command(shared.subscriptionCount)
                    .distinctUntilChanged()
                    .collectLatest(onCommand)
            }
        }
        return Unit
    }
}
