package com.agentclientprotocol.protocol

import com.agentclientprotocol.rpc.AcpJson
import com.agentclientprotocol.rpc.JsonRpcError
import com.agentclientprotocol.rpc.JsonRpcMessage
import com.agentclientprotocol.rpc.JsonRpcNotification
import com.agentclientprotocol.rpc.JsonRpcRequest
import com.agentclientprotocol.rpc.JsonRpcResponse
import com.agentclientprotocol.rpc.MethodName
import com.agentclientprotocol.rpc.RequestId
import com.agentclientprotocol.transport.BaseTransport
import com.agentclientprotocol.transport.Transport
import com.agentclientprotocol.transport.onClose
import com.agentclientprotocol.transport.onMessage
import com.agentclientprotocol.transport.state
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

internal val logger = KotlinLogging.logger {}

class ProtocolOptions(
    val gracefulRequestCancellationTimeout: Duration = 1.seconds,
    val protocolDebugName: String = "acp",
    val requestTimeout: Duration = Duration.INFINITE,
)

/** A JSON-RPC error: thrown by a handler to answer with it, and by a request the peer answered with one. */
class JsonRpcException(val code: Int, message: String, val data: JsonElement? = null) : Exception(message)

fun jsonRpcMethodNotFound(message: String): Nothing = throw JsonRpcException(-32601, message)

/**
 * JSON-RPC over a transport: requests get ids and wait for their response, incoming requests run
 * their handler in their own coroutine, and notifications and responses are handled in the order
 * they arrive (so a session's updates are read before the response of the request they belong to).
 */
class Protocol(
    val scope: CoroutineScope,
    val transport: BaseTransport,
    val options: ProtocolOptions = ProtocolOptions(),
) {
    class PendingRequest(val sessionId: String?, val response: CompletableDeferred<JsonElement>)

    val pendingOutgoingRequests = MutableStateFlow<PersistentMap<OutgoingRequestId, PendingRequest>>(persistentMapOf())
    internal val pendingIncomingRequests = MutableStateFlow<PersistentMap<IncomingRequestId, Job>>(persistentMapOf())
    private val requestHandlers = ConcurrentHashMap<String, suspend (JsonRpcRequest) -> JsonElement?>()
    private val notificationHandlers = ConcurrentHashMap<String, suspend (JsonRpcNotification) -> Unit>()
    private val nextRequestId = AtomicLong()
    private val inbox = Channel<JsonRpcMessage>(Channel.UNLIMITED)

    fun setRequestHandler(method: MethodName, handler: suspend (JsonRpcRequest) -> JsonElement?) {
        requestHandlers[method.name] = handler
    }

    fun setNotificationHandler(method: MethodName, handler: suspend (JsonRpcNotification) -> Unit) {
        notificationHandlers[method.name] = handler
    }

    fun start() {
        transport.onMessage { inbox.trySend(it) }
        transport.onClose { close() }
        scope.launch {
            for (message in inbox) {
                handle(message)
            }
        }
        transport.start()
    }

    private suspend fun handle(message: JsonRpcMessage) {
        when (message) {
            is JsonRpcResponse -> {
                val pending = pendingOutgoingRequests.value[OutgoingRequestId(message.id)] ?: return
                val error = message.error
                if (error != null) {
                    pending.response.completeExceptionally(JsonRpcException(error.code, error.message, error.data))
                } else {
                    pending.response.complete(message.result ?: JsonNull)
                }
            }
            is JsonRpcNotification -> {
                val handler = notificationHandlers[message.method.name] ?: return
                runCatching { handler(message) }
                    .onFailure { logger.warn(it) { "${options.protocolDebugName}: notification ${message.method} failed" } }
            }
            is JsonRpcRequest -> {
                val job = scope.launch(start = CoroutineStart.LAZY) { respond(message) }
                pendingIncomingRequests.update { it.put(IncomingRequestId(message.id), job) }
                job.invokeOnCompletion { pendingIncomingRequests.update { it.remove(IncomingRequestId(message.id)) } }
                job.start()
            }
        }
    }

    private suspend fun respond(request: JsonRpcRequest) {
        val handler = requestHandlers[request.method.name]
        val response = try {
            if (handler == null) jsonRpcMethodNotFound("Method not found: ${request.method}")
            JsonRpcResponse(request.id, handler(request) ?: JsonNull)
        } catch (e: JsonRpcException) {
            JsonRpcResponse(request.id, error = JsonRpcError(e.code, e.message.orEmpty(), e.data))
        } catch (e: CancellationException) {
            JsonRpcResponse(request.id, error = JsonRpcError(-32800, "Request cancelled"))
        } catch (e: Exception) {
            logger.warn(e) { "${options.protocolDebugName}: request ${request.method} failed" }
            JsonRpcResponse(request.id, error = JsonRpcError(-32603, e.message ?: e.javaClass.simpleName))
        }
        if (transport.state.value != Transport.State.CLOSED) transport.send(response)
    }

    /** Sends a request and waits for its result; sessionId names the session it is made for. */
    suspend fun sendRequestRaw(method: MethodName, params: JsonElement?, sessionId: String? = null): JsonElement {
        val id = RequestId.NumberId(nextRequestId.incrementAndGet())
        val key = OutgoingRequestId(id)
        val response = CompletableDeferred<JsonElement>()
        pendingOutgoingRequests.update { it.put(key, PendingRequest(sessionId, response)) }
        try {
            transport.send(JsonRpcRequest(id, method, params))
            return if (options.requestTimeout.isInfinite()) response.await() else withTimeout(options.requestTimeout) { response.await() }
        } finally {
            pendingOutgoingRequests.update { it.remove(key) }
        }
    }

    fun sendNotificationRaw(method: MethodName, params: JsonElement?) {
        transport.send(JsonRpcNotification(method, params))
    }

    /** Stops reading, fails the requests still waiting and cancels the handlers still running. */
    fun close() {
        if (inbox.close()) {
            val closed = IllegalStateException("${options.protocolDebugName}: connection closed")
            pendingOutgoingRequests.value.values.forEach { it.response.completeExceptionally(closed) }
            pendingIncomingRequests.value.values.forEach { it.cancel() }
            transport.close()
        }
    }
}

suspend inline fun <reified Req, reified Resp> Protocol.sendRequest(method: MethodName, request: Req, sessionId: String? = null): Resp =
    AcpJson.decodeFromJsonElement(sendRequestRaw(method, AcpJson.encodeToJsonElement(request), sessionId))

inline fun <reified T> Protocol.sendNotification(method: MethodName, notification: T) =
    sendNotificationRaw(method, AcpJson.encodeToJsonElement(notification))
