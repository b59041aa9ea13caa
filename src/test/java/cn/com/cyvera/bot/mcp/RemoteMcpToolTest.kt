package cn.com.cyvera.bot.mcp

import cn.com.cyvera.bot.agent.ToolExecutionResult
import cn.com.cyvera.bot.manager.AssistsCoreManager
import cn.com.cyvera.bot.start.DartSide
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.RemoteMcpServer

@RunWith(RobolectricTestRunner::class)
class RemoteMcpToolTest {
    private val server = RemoteMcpServer.start(0)
    private val base = "http://127.0.0.1:${RemoteMcpServer.port(server)}"
    private val dart = DartSide()

    @After
    fun stop() = server.stop(0, 0)

    private fun add(id: String, transport: String, path: String) =
        dart.call(AssistsCoreManager.CHANNEL, "saveRemoteMcpServer", hashMapOf("id" to id, "name" to id, "transport" to transport, "url" to base + path))

    @Test
    fun addedServersAreListed() {
        add("calc", "streamable_http", "/mcp")
        assertEquals("REMOTE_MCP_SERVER_ERROR", add("bad id", "sse", "/sse").code)
        val servers = dart.call(AssistsCoreManager.CHANNEL, "listRemoteMcpServers").result as List<*>
        assertEquals(listOf("calc" to "$base/mcp"), servers.map { (it as Map<*, *>)["id"] to it["url"] })
    }

    @Test
    fun anAgentToolCallRunsOverStreamableHttpAndOverSse() = runBlocking {
        add("calc", "streamable_http", "/mcp")
        add("legacy", "sse", "/sse")
        val arguments = JsonObject(mapOf("a" to JsonPrimitive(2), "b" to JsonPrimitive(40)))
        RemoteMcpClient().use { client ->
            assertEquals("42", (client.callTool("mcp.calc.add", arguments) as ToolExecutionResult.RemoteMcpResult).text)
            assertEquals("42", (client.callTool("mcp.legacy.add", arguments) as ToolExecutionResult.RemoteMcpResult).text)
            assertEquals(listOf("mcp.calc.add", "mcp.calc.word_count", "mcp.legacy.add", "mcp.legacy.word_count"),
                client.toolDefinitions().map { ((it["function"] as JsonObject)["name"] as JsonPrimitive).content })
            val error = client.callTool("mcp.calc.add", JsonObject(mapOf("a" to JsonPrimitive("two")))) as ToolExecutionResult.Error
            assertEquals("a and b must be numbers", error.message)
        }
        // The streamable HTTP session was saved with the server, the SSE one too.
        assertEquals(
            listOf(RemoteMcpTransport.STREAMABLE_HTTP, RemoteMcpTransport.LEGACY_HTTP_SSE),
            RemoteMcpConfigStore.listServers().map { it.cachedSession?.effectiveTransport },
        )
    }
}
