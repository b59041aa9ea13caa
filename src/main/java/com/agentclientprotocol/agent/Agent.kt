/*
 * Creates a logger through KotlinLogging for code in this file.
 */
package com.agentclientprotocol.agent

import com.agentclientprotocol.common.Event
import com.agentclientprotocol.model.AcceptNesNotification
import com.agentclientprotocol.model.CancelNotification
import com.agentclientprotocol.model.CloseNesRequest
import com.agentclientprotocol.model.DidChangeDocumentNotification
import com.agentclientprotocol.model.DidCloseDocumentNotification
import com.agentclientprotocol.model.DidFocusDocumentNotification
import com.agentclientprotocol.model.DidOpenDocumentNotification
import com.agentclientprotocol.model.DidSaveDocumentNotification
import com.agentclientprotocol.model.ContentBlock
import com.agentclientprotocol.model.InitializeRequest
import com.agentclientprotocol.model.InitializeResponse
import com.agentclientprotocol.model.NewSessionRequest
import com.agentclientprotocol.model.NewSessionResponse
import com.agentclientprotocol.model.PromptRequest
import com.agentclientprotocol.model.PromptResponse
import com.agentclientprotocol.model.RejectNesNotification
import com.agentclientprotocol.model.SessionId
import com.agentclientprotocol.model.SessionNotification
import com.agentclientprotocol.model.SessionUpdate
import com.agentclientprotocol.model.SuggestNesRequest
import com.agentclientprotocol.protocol.Protocol
import com.agentclientprotocol.protocol.jsonRpcMethodNotFound
import com.agentclientprotocol.protocol.sendNotification
import com.agentclientprotocol.rpc.AcpJson
import com.agentclientprotocol.rpc.JsonRpcNotification
import com.agentclientprotocol.rpc.JsonRpcRequest
import com.agentclientprotocol.rpc.MethodName
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.json.JsonElement

/**
 * Private, so visible only within this file.
 */
private val logger = KotlinLogging.logger {}

/** What the agent program supplies: its answer to initialize, and the sessions it opens. */
interface AgentSupport {
    /**
     * Called by the "initialize" handler with the decoded request; the response it returns is
     * encoded with InitializeResponse's serializer and sent back as the request's result.
     */
    suspend fun initialize(request: InitializeRequest): InitializeResponse

    /**
     * Called once per session/new request. The returned session's sessionId becomes the key in
     * Agent's session map, so a session whose id is already stored replaces the earlier wrapper.
     */
    suspend fun createSession(request: NewSessionRequest): AgentSession
}

/** One session of the agent: a prompt streams the turn's events, cancel stops the running one. */
interface AgentSession {
    /**
     * The same string keys the session map, comes back to the client in NewSessionResponse, and is
     * stamped on every session/update notification for this session.
     */
    val sessionId: String

    /**
     * The returned flow must emit a PromptResponseEvent before it completes. Otherwise
     * SessionWrapper.prompt fails. Every SessionUpdateEvent it emits is forwarded to the client as
     * it arrives.
     */
    suspend fun prompt(content: List<ContentBlock>, _meta: JsonElement?): Flow<Event>

    /**
     * Runs when a session/cancel notification names this session. The pending session/prompt
     * request keeps waiting until the prompt flow itself completes.
     */
    suspend fun cancel()
}

/** What the agent can do towards the client within one session. */
class RemoteClientSessionOperations(val rpc: Protocol, val sessionId: String) {
    /**
     * Wraps the update in a SessionNotification carrying this session's id and the caller's meta,
     * then sends it as a JSON-RPC notification, which gets no reply.
     */
    fun notify(update: SessionUpdate, _meta: JsonElement?) {
        rpc.sendNotification(MethodName("session/update"), SessionNotification(SessionId(sessionId), update, _meta))
    }
}

/** The agent side of ACP: it answers the client's requests through the agent program's AgentSupport. */
class Agent(val protocol: Protocol, val agentSupport: AgentSupport) {
    /**
     * Maps a session id to its wrapper. session/new fills it, and session/prompt and
     * session/cancel read it. Nothing in this class removes an entry. The map is concurrent
     * because handlers for different requests may touch it at the same time.
     */
    private val sessions = ConcurrentHashMap<String, SessionWrapper>()

    /**
     * Pairs an agent session with the client operations bound to the same session id, so prompt
     * events go out under the right id.
     */
    class SessionWrapper(val agentSession: AgentSession, val clientOperations: RemoteClientSessionOperations) {
        /** Runs a prompt: its updates go to the client as they come, and its response is returned. */
        suspend fun prompt(content: List<ContentBlock>, meta: JsonElement?): PromptResponse {
            // Holds the response across the collect lambda. It starts as null and stays null if
            // the flow never emits a response.
            val response = Ref.ObjectRef<Any?>()
            // channelFlow collects the prompt in its own producer coroutine and buffers the events.
            val events = channelFlow {
                // The events pass through a channel, so send suspends whenever the channel's
                // buffer is full. This slows the agent's flow down to the pace at which events are
                // forwarded to the client.
                agentSession.prompt(content, meta).collect { send(it) }
            }
            // Events are handled in the order they were emitted. If several PromptResponseEvents
            // arrive, the last one wins, and updates that come after a response are still sent to
            // the client.
            events.collect { event -> handlePromptEvent(event, response, meta) }
            // Example: if the flow emits two updates and then completes, both notifications are
            // sent, but the element is still null. The safe cast then gives null, and error throws
            // IllegalStateException out of the request handler.
            return response.element as? PromptResponse ?: error("The agent ended the prompt without a response")
        }

        // The prompt's meta is attached to every forwarded update. A response event only records
        // its value and sends nothing.
        fun handlePromptEvent(event: Event, response: Ref.ObjectRef<Any?>, meta: JsonElement?) {
            when (event) {
                is Event.SessionUpdateEvent -> clientOperations.notify(event.update, meta)
                is Event.PromptResponseEvent -> response.element = event.response
            }
        }

        suspend fun cancel() {
            agentSession.cancel()
        }
    }

    /**
     * All handlers are registered once, when Agent is constructed, with one handler per method
     * name.
     */
    init {
        // Decodes the params, asks AgentSupport for the answer, and returns it encoded as the JSON
        // result.
        protocol.setRequestHandler(MethodName("initialize")) { request ->
            AcpJson.encodeToJsonElement(InitializeResponse.serializer(), agentSupport.initialize(request.decode(InitializeRequest.serializer())))
        }
        // The wrapper is stored before the response is returned. So a session/prompt sent after
        // the client sees this response will find the session.
        protocol.setRequestHandler(MethodName("session/new")) { request ->
            val session = agentSupport.createSession(request.decode(NewSessionRequest.serializer()))
            sessions[session.sessionId] = SessionWrapper(session, RemoteClientSessionOperations(protocol, session.sessionId))
            AcpJson.encodeToJsonElement(NewSessionResponse.serializer(), NewSessionResponse(SessionId(session.sessionId)))
        }
        // The handler suspends for the whole turn. All of the turn's session/update notifications
        // are sent before this request's response.
        protocol.setRequestHandler(MethodName("session/prompt")) { request ->
            val prompt = request.decode(PromptRequest.serializer())
            // An id that session/new never stored falls to jsonRpcMethodNotFound, with the id in
            // the message.
            val session = sessions[prompt.sessionId.value] ?: jsonRpcMethodNotFound("Unknown session: ${prompt.sessionId}")
            AcpJson.encodeToJsonElement(PromptResponse.serializer(), session.prompt(prompt.prompt, prompt._meta))
        }
        // A notification cannot be answered, so missing params are ignored and an unknown session
        // id is only logged.
        protocol.setNotificationHandler(MethodName("session/cancel")) { notification ->
            val params = notification.params ?: return@setNotificationHandler
            val sessionId = AcpJson.decodeFromJsonElement(CancelNotification.serializer(), params).sessionId.value
            val session = sessions[sessionId]
            if (session == null) logger.warn { "session/cancel for unknown session $sessionId" } else cancelSessionWrapper(session)
        }
        // Next-edit suggestions and the editor's documents (NES): the sessions here offer none.
        protocol.setRequestHandler(MethodName("nes/suggest")) { suggestNes(it.decode(SuggestNesRequest.serializer())) as JsonElement? }
        protocol.setRequestHandler(MethodName("nes/close")) { closeNes(it.decode(CloseNesRequest.serializer())) as JsonElement? }
        protocol.setNotificationHandler(MethodName("nes/accept")) { acceptNes(it.decode(AcceptNesNotification.serializer())) }
        protocol.setNotificationHandler(MethodName("nes/reject")) { rejectNes(it.decode(RejectNesNotification.serializer())) }
        protocol.setNotificationHandler(MethodName("document/didOpen")) { didOpenDocument(it.decode(DidOpenDocumentNotification.serializer())) }
        protocol.setNotificationHandler(MethodName("document/didChange")) { didChangeDocument(it.decode(DidChangeDocumentNotification.serializer())) }
        protocol.setNotificationHandler(MethodName("document/didClose")) { didCloseDocument(it.decode(DidCloseDocumentNotification.serializer())) }
        protocol.setNotificationHandler(MethodName("document/didSave")) { didSaveDocument(it.decode(DidSaveDocumentNotification.serializer())) }
        protocol.setNotificationHandler(MethodName("document/didFocus")) { didFocusDocument(it.decode(DidFocusDocumentNotification.serializer())) }
    }

    /**
     * Called only from the session/cancel handler, with a wrapper already looked up in the session
     * map.
     */
    suspend fun cancelSessionWrapper(wrapper: Agent.SessionWrapper) {
        wrapper.cancel()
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

    /**
     * A request without params is decoded from an empty JSON object. It succeeds only if every
     * property of T is optional; otherwise kotlinx.serialization throws a SerializationException.
     */
    private fun <T> JsonRpcRequest.decode(serializer: kotlinx.serialization.KSerializer<T>): T =
        AcpJson.decodeFromJsonElement(serializer, params ?: kotlinx.serialization.json.JsonObject(emptyMap()))

    /**
     * This is the same rule for notifications. The session/cancel handler does not use it: it
     * returns early when params are missing.
     */
    private fun <T> JsonRpcNotification.decode(serializer: kotlinx.serialization.KSerializer<T>): T =
        AcpJson.decodeFromJsonElement(serializer, params ?: kotlinx.serialization.json.JsonObject(emptyMap()))
}
