package cn.com.cyvera.bot.agent.runtime

import android.content.Context
import cn.com.cyvera.bot.agent.AgentScheduleToolBridge
import cn.com.cyvera.bot.mcp.McpServerManager
import com.agentclientprotocol.agent.AgentSession
import com.agentclientprotocol.agent.AgentSupport
import com.agentclientprotocol.model.InitializeRequest
import com.agentclientprotocol.model.InitializeResponse
import com.agentclientprotocol.model.NewSessionRequest
import com.agentclientprotocol.rpc.JsonRpcNotification
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The built-in agent's side of the loopback ACP connection: what it answers to initialize, and
 * the sessions it opens, each running the app's agent for one conversation.
 */
internal class XiaowanAgentSupport : AgentSupport {
    lateinit var context: Context
    lateinit var scope: CoroutineScope
    var scheduleToolBridge: AgentScheduleToolBridge? = null
    var ensureSharedProviderBinding: (suspend () -> SharedProviderBinding)? = null
    var isXiaowanSession: ((String) -> Boolean)? = null
    var conversationIdProvider: (() -> String?)? = null
    var deleteSession: ((String) -> Unit)? = null
    lateinit var sendNotification: (JsonRpcNotification) -> Unit
    lateinit var requestPermission: suspend (String, String, String, String) -> Boolean
    lateinit var sessions: ConcurrentHashMap<String, XiaowanAgentSession>
    lateinit var profileStore: AcpAgentProfileStore

    override suspend fun initialize(request: InitializeRequest): InitializeResponse =
        InitializeResponse(
            protocolVersion = 1,
            agentCapabilities = jsonObjectFromMap(mapOf("loadSession" to false, "promptCapabilities" to mapOf("image" to true))),
        )

    /** A session for the conversation named in _meta (or the one the host says is current). */
    override suspend fun createSession(request: NewSessionRequest): AgentSession {
        val meta = (request._meta as? JsonObject)?.get(META_KEY) as? JsonObject
        val conversationId = (meta?.get("conversationId") as? JsonPrimitive)?.longOrNull
            ?: conversationIdProvider?.invoke()?.toLongOrNull()
        // The session's MCP servers (http and sse); a relative url points at the app's own MCP server.
        val mcp = openXiaowanMcpSession(
            context, scope, "http://127.0.0.1:" + McpServerManager.currentState().port + "/", "xiaowan-session", McpServerConfig.fromAcp(request.mcpServers),
        )
        val session = XiaowanAgentSession(UUID.randomUUID().toString(), this, conversationId, mcp)
        sessions[session.sessionId] = session
        return session
    }

    /** Drops a closed session, unless another one took its id meanwhile. */
    fun removeSession(sessionId: String, session: XiaowanAgentSession) {
        sessions.remove(sessionId, session)
        deleteSession?.invoke(sessionId)
    }

    fun closeAllSessions() {
        sessions.values.toList().forEach { it.close() }
    }

    companion object {
        /** The app's key in ACP _meta. */
        const val META_KEY = "cn.com.cyvera.agent"
    }
}

/** The provider the built-in agent's turns go to, as the host resolved it (dropped when that provider changes). */
data class SharedProviderBinding(val profileId: String, val revision: Long)
