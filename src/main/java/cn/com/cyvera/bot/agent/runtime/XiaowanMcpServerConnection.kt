package cn.com.cyvera.bot.agent.runtime

import android.content.Context
import cn.com.cyvera.bot.agent.ToolExecutionResult
import cn.com.cyvera.bot.mcp.RemoteMcpClient
import cn.com.cyvera.bot.mcp.RemoteMcpConfigStore
import cn.com.cyvera.bot.mcp.RemoteMcpServerConfig
import cn.com.cyvera.bot.mcp.RemoteMcpTransport
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** An MCP server as ACP's session/new names it: an http or sse server (name, url, headers). */
data class McpServerConfig(val name: String, val type: String, val url: String, val headers: Map<String, String>) {
    companion object {
        /** The http and sse servers of the list; a stdio server (a command, no type) is left out. */
        fun fromAcp(servers: List<JsonElement>): List<McpServerConfig> = servers.mapNotNull { element ->
            val server = element as? JsonObject ?: return@mapNotNull null
            fun text(obj: JsonObject, key: String) = (obj[key] as? JsonPrimitive)?.contentOrNull
            val type = text(server, "type")?.takeIf { it == "http" || it == "sse" } ?: return@mapNotNull null
            val headers = (server["headers"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
                .associate { text(it, "name").orEmpty() to text(it, "value").orEmpty() }
            McpServerConfig(text(server, "name").orEmpty(), type, text(server, "url") ?: return@mapNotNull null, headers)
        }
    }
}

/** A tool a server listed: its own name, description and input schema. */
class XiaowanMcpToolDescriptor(
    @JvmField val toolName: String,
    @JvmField val description: String,
    @JvmField val inputSchema: Map<String, Any?>,
)

class XiaowanMcpDiscoveredTool(val connection: XiaowanMcpServerConnection, val descriptor: XiaowanMcpToolDescriptor)

/** A server's tool under the name the model calls it by. */
class XiaowanMcpToolBinding(
    @JvmField val modelToolName: String,
    @JvmField val connection: XiaowanMcpServerConnection,
    @JvmField val descriptor: XiaowanMcpToolDescriptor,
)

/**
 * A built-in agent session's connection to one of its MCP servers, run by the app's remote MCP
 * client over a one-server configuration (streamable HTTP; SSE for an sse server) whose session
 * stays with this connection.
 */
class XiaowanMcpServerConnection private constructor(
    private val scope: CoroutineScope,
    val serverName: String,
    val connectionId: String,
    private var config: RemoteMcpServerConfig,
) {
    private val client = RemoteMcpClient(
        loadConfig = { RemoteMcpConfigStore.serialize(listOf(config)) },
        saveConfig = { json -> RemoteMcpConfigStore.parse(json).firstOrNull()?.let { config = it } },
    )

    /** The server's tools (tools/list). */
    suspend fun listTools(): List<XiaowanMcpToolDescriptor> = client.toolDefinitions().map { tool ->
        val function = tool.getValue("function").jsonObject
        fun text(key: String) = (function[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
        XiaowanMcpToolDescriptor(
            text("name").removePrefix("mcp.$connectionId."),
            text("description").removePrefix("[${config.displayName}]").trim(),
            RemoteMcpClient.parseJsonMap(function["parameters"].toString()),
        )
    }

    /** Runs the server's tool (tools/call) with the model's arguments. */
    suspend fun callTool(toolName: String, arguments: JsonObject): ToolExecutionResult =
        client.callTool("mcp.$connectionId.$toolName", arguments)

    /** Ends the server's session and releases the client, in the background. */
    fun close() {
        scope.launch {
            runCatching { client.closeSession(config, config.cachedSession?.effectiveTransport ?: config.transport) }
            client.close()
        }
    }

    companion object {
        /** Connects to the server for the given purpose; a relative url is taken against baseUrl. */
        fun acquire(context: Context, scope: CoroutineScope, server: McpServerConfig, baseUrl: String, purpose: String): XiaowanMcpServerConnection {
            val url = if (server.url.startsWith("http://") || server.url.startsWith("https://")) server.url
            else RemoteMcpClient.resolveAgainstBase(baseUrl, server.url)
            val id = sanitizeMcpToolSegment(purpose, 24) + "-" + UUID.randomUUID().toString().take(8)
            val transport = if (server.type == "sse") RemoteMcpTransport.SSE else RemoteMcpTransport.STREAMABLE_HTTP
            val name = server.name.ifBlank { id }
            return XiaowanMcpServerConnection(scope, name, id, RemoteMcpServerConfig(id, name, transport, url, server.headers))
        }
    }
}

/** Runs the model's calls of the session's MCP tools on the server each one came from. */
class XiaowanMcpToolHandler(private val bindings: Map<String, XiaowanMcpToolBinding>) : cn.com.cyvera.bot.agent.tool.handlers.ToolHandler {
    override val toolNames: Set<String> = bindings.keys

    override suspend fun execute(
        toolCall: cn.com.cyvera.baselib.llm.AssistantToolCall,
        arguments: JsonObject,
        descriptor: cn.com.cyvera.bot.agent.AgentToolRegistry.RuntimeToolDescriptor,
        environment: cn.com.cyvera.bot.agent.DefaultAgentExecutionEnvironment,
        scopedToolCall: cn.com.cyvera.bot.agent.AgentCallback,
        toolHandle: cn.com.cyvera.bot.agent.NoOpAgentToolExecutionHandle,
    ): Any? {
        val binding = bindings.getValue(toolCall.function.name)
        return binding.connection.callTool(binding.descriptor.toolName, arguments)
    }
}
