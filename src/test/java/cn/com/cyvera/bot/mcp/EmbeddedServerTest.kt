package cn.com.cyvera.bot.mcp

import cn.com.cyvera.bot.agent.runtime.AgentRuntimeManager
import cn.com.cyvera.bot.manager.AssistsCoreManager
import cn.com.cyvera.bot.start.DartSide
import cn.com.cyvera.bot.start.Http
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LlmServer

/** The embedded server, started from the main channel and driven over HTTP as its clients do. */
@RunWith(RobolectricTestRunner::class)
class EmbeddedServerTest {
    private val dart: DartSide
    private val http: Http
    private val state: Map<*, *>
    private val base: String
    private val auth: Map<String, String>

    init {
        AgentRuntimeManager.INSTANCE = null
        dart = DartSide()
        http = Http(dart)
        state = core("startMcpServer", "port" to 0, "host" to "127.0.0.1") as Map<*, *>
        base = "http://127.0.0.1:${state["port"]}"
        auth = mapOf("Authorization" to "Bearer ${state["token"]}")
    }

    @After
    fun stop() {
        McpServerManager.stop(dart.activity)
    }

    private fun core(method: String, vararg args: Pair<String, Any?>) = dart.call(AssistsCoreManager.CHANNEL, method, hashMapOf(*args)).result

    private fun api(method: String, path: String, body: Any? = null, headers: Map<String, String> = auth) =
        http.request(method, base + path, headers, body?.let { JSONObject.wrap(it).toString() })

    private val mcpHeaders get() = auth + ("Accept" to "application/json, text/event-stream")

    private fun mcp(id: Int, method: String, params: Map<String, Any?>, headers: Map<String, String>) =
        api("POST", "/mcp", mapOf("jsonrpc" to "2.0", "id" to id, "method" to method, "params" to params), headers)

    private fun rpcResult(response: Http.Response): JSONObject =
        JSONObject(response.body.lines().firstOrNull { it.startsWith("data:") }?.removePrefix("data:") ?: response.body).getJSONObject("result")

    @Test
    fun startedServerReportsItsPortAndToken() {
        assertEquals(true, state["running"])
        assertTrue((state["port"] as Number).toInt() > 0)
        assertEquals(64, state["token"].toString().length)
        assertEquals(state, core("getMcpServerState"))
    }

    @Test
    fun mcpClientListsAndCallsADeviceTool() {
        val init = mcp(1, "initialize", mapOf("protocolVersion" to "2025-06-18", "capabilities" to emptyMap<String, Any>(), "clientInfo" to mapOf("name" to "test", "version" to "1")), mcpHeaders)
        assertEquals("omnibot-android", rpcResult(init).getJSONObject("serverInfo").getString("name"))
        val session = mcpHeaders + ("Mcp-Session-Id" to init.headers.getValue("mcp-session-id"))
        val tools = rpcResult(mcp(2, "tools/list", emptyMap(), session)).getJSONArray("tools")
        assertTrue((0 until tools.length()).any { tools.getJSONObject(it).getString("name") == "clipboard_write" })
        val call = rpcResult(mcp(3, "tools/call", mapOf("name" to "clipboard_write", "arguments" to mapOf("text" to "over MCP")), session))
        assertEquals(false, call.getBoolean("isError"))
        assertEquals("over MCP", core("getClipboardText"))
        // The default OmniVLM Lite plugin is installed and enabled, so OmniFlow's tools get past the readiness check.
        val flow = rpcResult(mcp(4, "tools/call", mapOf("name" to "omniflow_list_tools", "arguments" to emptyMap<String, Any>()), session))
        assertTrue(flow.toString(), "omniflow_plugin_" !in flow.toString())
    }

    @Test
    fun mcpNeedsTheTokenAndAnAllowedHost() {
        assertEquals(401, mcp(1, "tools/list", emptyMap(), mcpHeaders - "Authorization").status)
        assertEquals(403, mcp(1, "tools/list", emptyMap(), mcpHeaders + ("Host" to "evil.example")).status)
    }

    @Test
    fun webChatBootstrapDescribesServerAndRoutes() {
        val bootstrap = JSONObject(api("GET", "/webchat/api/bootstrap").body)
        assertEquals(state["token"], bootstrap.getJSONObject("server").getString("token"))
        assertEquals("xiaowan-acp", bootstrap.getJSONArray("agentProfiles").getJSONObject(0).getString("id"))
        assertEquals("/workspace", bootstrap.getJSONObject("workspace").getString("path"))
        assertEquals(401, api("GET", "/webchat/api/bootstrap", headers = emptyMap()).status)
    }

    @Test
    fun webChatCreatesAndListsConversations() {
        val created = api("POST", "/webchat/api/conversations", mapOf("title" to "From the web"))
        assertEquals(201, created.status)
        val id = JSONObject(created.body).getLong("id")
        val listed = JSONArray(api("GET", "/webchat/api/conversations").body).getJSONObject(0)
        assertEquals(id to "From the web", listed.getLong("id") to listed.getString("title"))
        assertEquals("agent", listed.getString("mode"))
    }

    @Test
    fun agentRunStreamsItsEventsToTheEventStream() {
        val llm = LlmServer.start(0)
        try {
            core("saveModelProviderProfile", "name" to "Stand-in", "baseUrl" to llm.baseUrl(), "apiKey" to "sk-test", "replaceApiKey" to true)
            val id = JSONObject(api("POST", "/webchat/api/conversations", mapOf("title" to "Run")).body).getLong("id")
            val lines = mutableListOf<String>()
            val close = http.stream("$base/webchat/api/events", auth) { synchronized(lines) { lines += it } }
            val run = api("POST", "/webchat/api/conversations/$id/runs", mapOf("message" to "hello from the web"))
            assertEquals(202, run.status)
            dart.waitFor(30_000) { synchronized(lines) { "event: messages_replaced" in lines && lines.any { "turn/completed" in it } } }
            close()
            val events = synchronized(lines) { lines.filter { it.startsWith("data: ") }.map { JSONObject(it.removePrefix("data: ")) } }
            val text = events.filter { it.optString("method") == "session/update" }
                .joinToString("") { it.getJSONObject("params").getJSONObject("update").getJSONObject("content").getString("text") }
            assertEquals("deepseek-chat heard \"hello from the web\" (4 words)", text)
            assertEquals("completed", events.single { it.optString("method") == "turn/completed" }.getString("status"))
        } finally {
            llm.stop()
        }
    }

    @Test
    fun workspaceFilesAreWrittenListedReadMovedAndDeleted() {
        assertEquals(200, api("PUT", "/webchat/api/workspaces/file", mapOf("path" to "notes/todo.md", "content" to "milk")).status)
        val items = JSONObject(api("GET", "/webchat/api/workspaces/entries?path=notes").body).getJSONArray("items")
        assertEquals("/workspace/notes/todo.md", items.getJSONObject(0).getString("path"))
        assertEquals("milk", JSONObject(api("GET", "/webchat/api/workspaces/file?path=notes/todo.md").body).getString("content"))
        val moved = JSONObject(api("POST", "/webchat/api/workspaces/move", mapOf("sourcePath" to "notes/todo.md", "targetPath" to "done.md")).body)
        assertEquals(false to true, moved.getJSONObject("source").getBoolean("exists") to moved.getJSONObject("target").getBoolean("exists"))
        assertEquals(true, JSONObject(api("DELETE", "/webchat/api/workspaces/entries?path=done.md").body).getBoolean("success"))
        assertEquals(400, api("GET", "/webchat/api/workspaces/file?path=done.md").status)
        val missing = api("GET", "/webchat/api/workspaces/file")
        assertEquals(400 to "MISSING_PATH", missing.status to JSONObject(missing.body).getString("error"))
    }

    @Test
    fun aMoveOntoItselfKeepsTheFile() {
        api("PUT", "/webchat/api/workspaces/file", mapOf("path" to "keep.md", "content" to "milk"))
        api("POST", "/webchat/api/workspaces/move", mapOf("sourcePath" to "keep.md", "targetPath" to "keep.md", "overwrite" to true))
        assertEquals("milk", JSONObject(api("GET", "/webchat/api/workspaces/file?path=keep.md").body).getString("content"))
    }

    @Test
    fun stoppedServerRefusesConnections() {
        assertEquals(false, (core("stopMcpServer") as Map<*, *>)["running"])
        assertTrue(runCatching { api("GET", "/health") }.isFailure)
    }
}
