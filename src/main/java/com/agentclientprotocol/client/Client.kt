package com.agentclientprotocol.client

import androidx.work.WorkerLambda0
import com.agentclientprotocol.common.Event
import com.agentclientprotocol.model.CancelNotification
import com.agentclientprotocol.model.ContentBlock
import com.agentclientprotocol.model.InitializeRequest
import com.agentclientprotocol.model.InitializeResponse
import com.agentclientprotocol.model.NewSessionRequest
import com.agentclientprotocol.model.NewSessionResponse
import com.agentclientprotocol.model.PromptRequest
import com.agentclientprotocol.model.PromptResponse
import com.agentclientprotocol.model.SessionId
import com.agentclientprotocol.model.SessionNotification
import com.agentclientprotocol.protocol.Protocol
import com.agentclientprotocol.protocol.sendNotification
import com.agentclientprotocol.protocol.sendRequest
import com.agentclientprotocol.rpc.AcpJson
import com.agentclientprotocol.rpc.MethodName
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.json.JsonElement

/** The client side of ACP: it initializes the agent, opens sessions and hands each session its updates. */
class Client(val protocol: Protocol) {
    /** The opened sessions, and how many session/new requests are still on their way. */
    class SessionsStorage {
        val sessions = ConcurrentHashMap<String, ClientSession>()

        @Volatile
        var initializingSessionsCount = 0
    }

    private val storage = SessionsStorage()
    private val sessions get() = storage.sessions

    init {
        protocol.setNotificationHandler(MethodName("session/update")) { notification ->
            val params = notification.params ?: return@setNotificationHandler
            val update = AcpJson.decodeFromJsonElement(SessionNotification.serializer(), params)
            sessions[update.sessionId.value]?.receive(Event.SessionUpdateEvent(update.update))
        }
    }

    suspend fun initialize(request: InitializeRequest = InitializeRequest()): InitializeResponse =
        protocol.sendRequest(MethodName("initialize"), request)

    suspend fun newSession(request: NewSessionRequest): ClientSession {
        synchronized(storage) { storage.initializingSessionsCount++ }
        try {
            val response: NewSessionResponse = protocol.sendRequest(MethodName("session/new"), request)
            return ClientSession(this, response.sessionId.value).also { sessions[it.sessionId] = it }
        } finally {
            synchronized(storage) {
                check(storage.initializingSessionsCount > 0) { WorkerLambda0(26, storage).invoke() as String }
                storage.initializingSessionsCount--
            }
        }
    }

    fun getSessionOrThrow(sessionId: String): ClientSession =
        sessions[sessionId] ?: throw IllegalArgumentException("Unknown ACP session: $sessionId")

    fun findSession(sessionId: String): ClientSession? = sessions[sessionId]

    fun removeSession(sessionId: String) {
        sessions.remove(sessionId)
    }
}

/** One session the client opened: its prompts, with the updates they stream, and their cancellation. */
class ClientSession(val client: Client, val sessionId: String) {
    @Volatile
    private var activePrompt: ProducerScope<Event>? = null

    internal fun receive(event: Event) {
        activePrompt?.trySend(event)
    }

    /** The turn's updates as they arrive, then its response; the request runs while the flow is collected. */
    fun prompt(content: List<ContentBlock>, _meta: JsonElement? = null): Flow<Event> = channelFlow {
        activePrompt = this
        try {
            val response: PromptResponse =
                client.protocol.sendRequest(MethodName("session/prompt"), PromptRequest(SessionId(sessionId), content, _meta), sessionId)
            send(Event.PromptResponseEvent(response))
        } finally {
            if (activePrompt === this) activePrompt = null
        }
    }.buffer(Channel.UNLIMITED)

    fun cancel() {
        client.protocol.sendNotification(MethodName("session/cancel"), CancelNotification(SessionId(sessionId)))
    }
}
