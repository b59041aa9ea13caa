package cn.com.cyvera.bot.agent.runtime

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** The built-in agent's MCP servers for one session: their tools as a capability module, and the connections to close. */
class XiaowanMcpSession(val module: XiaowanMcpCapabilityModule?, val connections: List<XiaowanMcpServerConnection>)

/**
 * Connects the session's MCP servers and names each of their tools for the model as
 * mcp__<server>__<tool>__<hash> (moved here from NaIdempotentAdmission, the class it was merged into).
 */
suspend fun openXiaowanMcpSession(
    context: Context,
    scope: CoroutineScope,
    baseUrl: String,
    purpose: String,
    servers: List<McpServerConfig>
): XiaowanMcpSession {
    if (servers.isEmpty()) return XiaowanMcpSession(null, emptyList())
    // 并行连接各服务器，并取回每个连接的工具列表。
    val connected = coroutineScope {
        servers.map { server ->
            async(start = CoroutineStart.UNDISPATCHED) {
                val connection = XiaowanMcpServerConnection.acquire(context, scope, server, baseUrl, purpose)
                connection to connection.listTools()
            }
        }.awaitAll()
    }
    val connections = connected.map { it.first }
    val discovered = connected.flatMap { (connection, tools) ->
        tools.map { descriptor -> XiaowanMcpDiscoveredTool(connection, descriptor) }
    }
    val usedNames = mutableSetOf<String>()
    val bindings = discovered.map { entry ->
        val serverSegment = sanitizeMcpToolSegment(entry.connection.serverName, 16)
        val toolSegment = sanitizeMcpToolSegment(entry.descriptor.toolName, 25)
        // The hash covers the connection id and the raw tool name, so tools whose names
        // sanitize to the same segments still get different names. The NUL separator keeps the
        // two parts from running together before hashing. padStart(8) keeps this last segment
        // at least eight characters long.
        val identity = (entry.connection.connectionId + "\u0000" + entry.descriptor.toolName).hashCode().toUInt().toString(16).padStart(8, '0')
        val model = "mcp__${serverSegment}__${toolSegment}__$identity"
        // 重名时截断并追加序号，直到名称唯一。
        var candidate = model
        var duplicate = 2
        // The first collision becomes the model name cut to 61 characters plus "_2", then
        // "_3", and so on until usedNames accepts the candidate.
        while (!usedNames.add(candidate)) candidate = "${model.take(61)}_${duplicate++}"
        XiaowanMcpToolBinding(candidate, entry.connection, entry.descriptor)
    }
    return XiaowanMcpSession(bindings.takeIf { it.isNotEmpty() }?.let { XiaowanMcpCapabilityModule(ArrayList(it)) }, connections)
}
