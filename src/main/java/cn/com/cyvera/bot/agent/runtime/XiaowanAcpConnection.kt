/*
 * Runs the ACP agent inside the app process by pairing two loopback transports, so each message
 * sent on one end is delivered to the other. The client end is returned to the caller, and the
 * server end backs a Protocol that an Agent drives through XiaowanAgentSupport. createTransport
 * must run before start and sendRawMessage, because it initializes the lateinit transports and
 * protocol. A failure in the server scope is logged, completes exitSignal with 1, and tears down
 * both ends. Permission prompts from the agent go back to the client as session/request_permission
 * requests.
 */
package cn.com.cyvera.bot.agent.runtime

import android.content.Context
import android.util.Log
import cn.com.cyvera.bot.agent.AgentScheduleToolBridge
import com.agentclientprotocol.agent.Agent
import com.agentclientprotocol.protocol.Protocol
import com.agentclientprotocol.rpc.JsonRpcMessage
import com.agentclientprotocol.rpc.JsonRpcNotification
import com.agentclientprotocol.rpc.MethodName
import com.agentclientprotocol.transport.BaseTransport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal class XiaowanAcpConnection(
    private val context: Context,
    private val scope: CoroutineScope,
    private val scheduleToolBridge: AgentScheduleToolBridge?,
    private val ensureSharedProviderBinding: (suspend () -> SharedProviderBinding)?,
    private val conversationIdProvider: (() -> String?)?,
    private val isXiaowanSession: ((String) -> Boolean)?,
    private val deleteSession: ((String) -> Unit)?
) : AcpRuntimeConnection {
    override val materializesPromptAttachments: Boolean = true
    /**
     * Within this class, only the server scope's exception handler completes this signal, with
     * code 1; close does not complete it.
     */
    override val exitSignal = CompletableDeferred<Int?>()
    private lateinit var clientTransport: LoopbackTransport
    private lateinit var serverTransport: LoopbackTransport
    private lateinit var serverProtocol: Protocol
    private lateinit var serverProtocolScope: CoroutineScope
    /**
     * Stays null until createTransport runs, so close can still be called earlier without touching
     * sessions.
     */
    private var agentSupport: XiaowanAgentSupport? = null

    override fun createTransport(scope: CoroutineScope): BaseTransport {
        // Pair both loopback ends so each one delivers to the other.
        clientTransport = LoopbackTransport()
        serverTransport = LoopbackTransport().also { it.peer = clientTransport }
        clientTransport.peer = serverTransport
        // The server scope becomes a child of the caller's job, so cancelling the caller's scope
        // also stops the server. The SupervisorJob keeps one failed server coroutine from
        // cancelling the others.
        val parentJob = scope.coroutineContext[Job]

        serverProtocolScope = CoroutineScope(
            scope.coroutineContext +
                SupervisorJob(parentJob) +
                CoroutineExceptionHandler { _, error ->
                    Log.e("XiaowanAcpConnection", "Loopback ACP server failed", error)
                    exitSignal.complete(1)
                    clientTransport.close()
                    serverTransport.close()
                    // Cancelling the scope from its own handler stops any server coroutines still
                    // running after the failure.
                    serverProtocolScope.cancel()
                }
        )
        serverProtocol = Protocol(serverProtocolScope, serverTransport)
        val support = XiaowanAgentSupport()
        support.context = context
        // The agent support gets the constructor's scope, not the scope passed to createTransport,
        // so its work does not follow serverProtocolScope's cancellation.
        support.scope = this.scope
        support.scheduleToolBridge = scheduleToolBridge
        support.ensureSharedProviderBinding = ensureSharedProviderBinding
        support.conversationIdProvider = conversationIdProvider
        support.isXiaowanSession = isXiaowanSession
        support.deleteSession = deleteSession
        // Notifications bypass serverProtocol and are written straight to the server end, which
        // delivers them to the client peer.
        support.sendNotification = { notification: JsonRpcNotification ->
            serverTransport.send(notification)
        }
        support.requestPermission = { sessionId, toolCallId, title, rawDetail ->
            requestClientPermission(serverProtocol, sessionId, toolCallId, title, rawDetail)
        }
        support.sessions = ConcurrentHashMap()
        support.profileStore = AcpAgentProfileStore(context)
        agentSupport = support
        // The Agent is built against serverProtocol but not stored; only the protocol and support
        // are kept.
        Agent(serverProtocol, support)
        return clientTransport
    }

    override suspend fun start() {
        serverProtocol.start()
        // The server end is flagged as started only after its protocol has started.
        serverTransport.started = true
    }

    override suspend fun close() {
        agentSupport?.closeAllSessions()
        // Each isInitialized guard lets close run before createTransport without a lateinit
        // exception. Sessions are closed first, then the protocol, the scope and both transports.
        if (::serverProtocol.isInitialized) serverProtocol.close()
        if (::serverProtocolScope.isInitialized) serverProtocolScope.cancel()
        if (::clientTransport.isInitialized) clientTransport.close()
        if (::serverTransport.isInitialized) serverTransport.close()
    }

    override suspend fun sendRawMessage(data: String) {
        check(::clientTransport.isInitialized && clientTransport.started) {
            "ACP loopback transport is not connected."
        }
        val trimmed = data.trim()
        // Malformed JSON fails here in the decoder, before any transport is used.
        val message = Json.decodeFromString(JsonRpcMessage.serializer(), trimmed)
        val notification =
            message as? JsonRpcNotification
                ?: error("Xiaowan raw ACP message must be a notification.")
        clientTransport.send(notification)
    }

    override fun isRunning(): Boolean =
        ::clientTransport.isInitialized && clientTransport.started

    override fun exitDescription(exitCode: Int?): String =
        "Built-in Xiaowan ACP connection closed (code=$exitCode)"

    override fun diagnosticSummary(): String = ""

    // Asks the client for permission; true only when an allow option was selected.
    private suspend fun requestClientPermission(
        protocol: Protocol,
        sessionId: String,
        toolCallId: String,
        title: String,
        rawDetail: String
    ): Boolean {
        // When rawDetail is blank, the detail falls back to the title. Only allow_once and
        // reject_once are offered.
        val params =
            jsonObjectFromMap(
                mapOf(
                    "sessionId" to sessionId,
                    "toolCall" to
                        mapOf(
                            "toolCallId" to toolCallId,
                            "title" to title,
                            "kind" to "execute",
                            "status" to "pending",
                            "rawInput" to mapOf("detail" to rawDetail.ifBlank { title })
                        ),
                    "options" to
                        listOf(
                            mapOf(
                                "optionId" to "allow_once",
                                "name" to "允许一次",
                                "kind" to "allow_once"
                            ),
                            mapOf(
                                "optionId" to "reject_once",
                                "name" to "拒绝",
                                "kind" to "reject_once"
                            )
                        )
                )
            )
        val response =
            protocol.sendRequestRaw(
                MethodName("session/request_permission"),
                params,
                sessionId
            ) as? JsonObject
        // A missing response, a non-object response or a missing outcome all count as a refusal.
        val outcome = response?.get("outcome") as? JsonObject ?: return false
        // The comparison trims and lowercases the value, so " Selected " passes, while an outcome
        // such as "cancelled" returns false.
        if (outcome["outcome"]?.jsonPrimitive?.contentOrNull?.trim()?.lowercase() != "selected") {
            return false
        }
        val optionId =
            outcome["optionId"]
                ?.jsonPrimitive
                ?.contentOrNull
                ?.trim()
                ?.lowercase()
        // For example, an optionId of "ALLOW_ONCE" yields true and "reject_once" yields false.
        // "allow_always" is also accepted even though it is not among the offered options.
        return optionId == "allow_once" || optionId == "allow_always"
    }
}
