package cn.com.cyvera.bot.agent.runtime

import androidx.test.core.app.ApplicationProvider
import cn.com.cyvera.bot.agent.ToolExecutionResult
import cn.com.cyvera.bot.agent.tool.AgentCapabilityToolDefinition
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.RemoteMcpServer

@RunWith(RobolectricTestRunner::class)
class XiaowanMcpSessionTest {
    private val server = RemoteMcpServer.start(0)

    @After
    fun stop() = server.stop()

    @Test
    fun sessionServersToolsAreOfferedUnderModelNamesAndRunOnTheirServer() = runBlocking {
        val servers = McpServerConfig.fromAcp(listOf(
            Json.parseToJsonElement("""{"type":"http","name":"calc","url":"http://127.0.0.1:${RemoteMcpServer.port(server)}/mcp","headers":[]}"""),
            Json.parseToJsonElement("""{"name":"local","command":"node","args":[],"env":[]}"""),
        ))
        val session = openXiaowanMcpSession(ApplicationProvider.getApplicationContext(), this, "http://127.0.0.1/", "test", servers)
        val definitions = session.module!!.toolDefinitions.map { it as AgentCapabilityToolDefinition }
        assertEquals(listOf("add", "word_count"), definitions.map { it.displayName })
        assertTrue(definitions.all { it.name.matches(Regex("mcp__calc__${it.displayName}__[0-9a-f ]{8}")) && it.serverName == "calc" })
        val result = session.connections.single().callTool("add", JsonObject(mapOf("a" to JsonPrimitive(2), "b" to JsonPrimitive(3))))
        assertEquals("5", (result as ToolExecutionResult.RemoteMcpResult).text)
        session.connections.forEach { it.close() }
    }
}
