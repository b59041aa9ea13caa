/*
 * Stand-in for a remote MCP server the user adds (an outside server): a real MCP server made with the
 * MCP Kotlin SDK on Ktor CIO at 127.0.0.1, with streamable HTTP at /mcp and the legacy HTTP+SSE
 * transport at /sse. Its tools compute their answers: add {a, b} gives the sum, word_count {text}
 * the number of words, on a session that sent initialize. java -cp <stubs classpath> standin.RemoteMcpServer [port]
 */
package standin

import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.server.mcp
import io.modelcontextprotocol.kotlin.sdk.server.mcpStreamableHttp
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object RemoteMcpServer {
    /** Starts the server on 127.0.0.1:port (0 picks a free port); stop it with stop(). */
    @JvmStatic
    fun start(port: Int): EmbeddedServer<*, *> =
        embeddedServer(CIO, port = port, host = "127.0.0.1") {
            mcpStreamableHttp(path = "/mcp") { tools() }
            routing { mcp("/sse") { tools() } }
        }.start(wait = false)

    @JvmStatic
    fun port(server: EmbeddedServer<*, *>): Int = kotlinx.coroutines.runBlocking { server.engine.resolvedConnectors().first().port }

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toInt() ?: 8793)
        println("remote MCP server on http://127.0.0.1:${port(server)}/mcp (streamable HTTP) and /sse (SSE)")
        Thread.currentThread().join()
    }

    private fun tools(): Server {
        val server = Server(
            Implementation(name = "standin-remote-mcp", version = "1.0"),
            ServerOptions(capabilities = ServerCapabilities(tools = ServerCapabilities.Tools(listChanged = false))),
        )
        server.addTool(
            name = "add",
            description = "Adds two numbers.",
            inputSchema = ToolSchema(
                properties = buildJsonObject {
                    putJsonObject("a") { put("type", "number") }
                    putJsonObject("b") { put("type", "number") }
                },
                required = listOf("a", "b"),
            ),
        ) { request ->
            if (server.sessions[sessionId]?.clientVersion == null) return@addTool notInitialized()
            val a = (request.arguments?.get("a") as? JsonPrimitive)?.doubleOrNull
            val b = (request.arguments?.get("b") as? JsonPrimitive)?.doubleOrNull
            if (a == null || b == null) {
                CallToolResult(content = listOf(TextContent("a and b must be numbers")), isError = true)
            } else {
                val sum = a + b
                CallToolResult(content = listOf(TextContent(if (sum % 1.0 == 0.0) sum.toLong().toString() else sum.toString())))
            }
        }
        server.addTool(
            name = "word_count",
            description = "Counts the words of a text.",
            inputSchema = ToolSchema(
                properties = buildJsonObject { putJsonObject("text") { put("type", "string") } },
                required = listOf("text"),
            ),
        ) { request ->
            if (server.sessions[sessionId]?.clientVersion == null) return@addTool notInitialized()
            val text = (request.arguments?.get("text") as? JsonPrimitive)?.content.orEmpty()
            CallToolResult(content = listOf(TextContent("${text.split(Regex("\\s+")).count { it.isNotEmpty() }} words")))
        }
        return server
    }

    /** A call on a session that never sent initialize is refused, as the MCP handshake requires. */
    private fun notInitialized() = CallToolResult(content = listOf(TextContent("session not initialized")), isError = true)
}
