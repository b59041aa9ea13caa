package cn.com.cyvera.bot.agent

import android.util.Base64
import android.webkit.WebView
import cn.com.cyvera.bot.manager.AssistsCoreManager
import cn.com.cyvera.bot.start.DartSide
import cn.com.cyvera.bot.terminal.TerminalTestSupport
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserUseEngineTest {
    private val dart = DartSide()
    private val app = RuntimeEnvironment.getApplication()
    private val workspace = File(app.filesDir, "workspace").path.let { AgentWorkspaceDescriptor("ws-1", it, "omnibot://workspace", it) }
    private val userAgents = mutableListOf<String?>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        fun page(title: String) = "<html><head><title>$title</title></head><body><h1>$title</h1></body></html>".toByteArray()
        createContext("/") { exchange ->
            synchronized(userAgents) { userAgents += exchange.requestHeaders.getFirst("User-Agent") }
            val (type, body) = when (exchange.requestURI.path) {
                "/report.csv" -> "text/csv".also { exchange.responseHeaders.add("Content-Disposition", "attachment; filename=report.csv") } to "a,b\n1,2\n".toByteArray()
                "/about" -> "text/html" to page("About")
                else -> "text/html" to page("Home")
            }
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @Before
    fun noSessionYet() = LiveAgentBrowserSessionManager.store.close()

    @After
    fun stopServer() = server.stop(0)

    private fun tool(action: String, vararg arguments: Pair<String, String>): BrowserUseOutcome = TerminalTestSupport.onWorker {
        val json = JsonObject(mapOf("action" to JsonPrimitive(action)) + arguments.associate { it.first to JsonPrimitive(it.second) })
        LiveAgentBrowserSessionManager.executeTool(app, workspace, json)
    }

    private fun host(method: String, vararg arguments: Pair<String, Any?>) = dart.call(AssistsCoreManager.CHANNEL, method, hashMapOf(*arguments))

    private fun snapshot() = host("getSnapshot").result as Map<*, *>

    @Test
    fun navigateLoadsThePageAndRecordsItInHistory() {
        val outcome = tool("navigate", "url" to "$base/")

        assertEquals("$base/", outcome.payload["url"])
        assertEquals("Home", outcome.payload["title"])
        val history = LiveAgentBrowserSessionManager.store.current()!!.hostStore.listHistory()
        assertEquals(listOf("$base/" to "Home"), history.map { it.url to it.title })
        assertEquals("$base/", snapshot()["currentUrl"])
    }

    @Test
    fun goBackReturnsToThePreviousPage() {
        tool("navigate", "url" to "$base/")
        tool("navigate", "url" to "$base/about")

        val back = tool("go_back")

        assertEquals("$base/", back.payload["url"])
        assertEquals("Home", back.payload["title"])
        assertEquals(true, snapshot()["canGoForward"])
    }

    @Test
    fun tabsOpenListAndClose() {
        tool("navigate", "url" to "$base/")
        val opened = tool("new_tab", "url" to "$base/about")
        assertEquals(2, opened.payload["tabId"])

        val listed = tool("list_tabs").payload
        assertEquals(2, listed["activeTabId"])
        assertEquals(listOf("Home", "About"), (listed["tabs"] as List<*>).map { (it as Map<*, *>)["title"] })

        val closed = tool("close_tab", "tab_id" to "2").payload
        assertEquals(1, closed["activeTabId"])
        assertEquals(listOf(1), (closed["tabs"] as List<*>).map { (it as Map<*, *>)["tabId"] })
    }

    @Test
    fun setUserAgentSwitchesToTheDesktopProfileAndReloads() {
        tool("navigate", "url" to "$base/")

        val switched = tool("set_user_agent", "user_agent" to "desktop_safari").payload

        assertEquals("chrome_desktop", switched["userAgentProfile"])
        assertEquals(BrowserUserAgentProfile.CHROME_DESKTOP.userAgentString, synchronized(userAgents) { userAgents.last() })
        assertEquals(true, snapshot()["isDesktopMode"])
    }

    @Test
    fun aDownloadLandsInTheDownloadsListWithItsFile() {
        tool("navigate", "url" to "$base/report.csv")

        var download: Map<*, *>? = null
        dart.waitFor(10_000) {
            download = (snapshot()["downloads"] as List<*>).firstOrNull() as Map<*, *>?
            download?.get("status") == "completed"
        }
        assertEquals("report.csv", download!!["fileName"])
        assertEquals("a,b\n1,2\n", File(download!!["filePath"] as String).readText())
        assertEquals(1, (snapshot()["downloadSummary"] as Map<*, *>)["completed"])
    }

    @Test
    fun aUserscriptIsInstalledWithItsMetadataAndOneWithoutABlockIsRefused() {
        tool("list_tabs")
        val source = "// ==UserScript==\n// @name Greeter\n// @version 1.2\n// @match http://127.0.0.1/*\n// @grant GM_setValue\n// @grant GM_xmlhttpRequest\n// ==/UserScript==\nGM_setValue('seen', 1);\n"

        val installed = host("installUserscript", "source" to source, "sourceUrl" to "$base/greeter.user.js").result as Map<*, *>
        assertEquals("Greeter", installed["name"])
        assertEquals("1.2", installed["version"])
        assertEquals(listOf("http://127.0.0.1/*"), installed["matches"])
        assertEquals(listOf("GM_xmlhttpRequest"), installed["blockedGrants"])
        val listed = ((snapshot()["userscriptSummary"] as Map<*, *>)["installedScripts"] as List<*>).map { (it as Map<*, *>)["name"] }
        assertEquals(listOf("Greeter"), listed)

        val refused = host("installUserscript", "source" to "alert('no metadata')")
        assertEquals("BROWSER_SESSION_CALL_FAILED", refused.code)
    }

    @Test
    fun aPageReachesOnlyTheValuesOfTheUserscriptsThatRunOnIt() {
        tool("navigate", "url" to "$base/")
        fun install(match: String) = ((host("installUserscript", "source" to "// ==UserScript==\n// @name $match\n// @match $match\n// ==/UserScript==\n").result as Map<*, *>)["id"]).toString()
        val own = install("$base/*")
        val other = install("https://mail.example.com/*")
        val webView = LiveAgentBrowserSessionManager.store.current()!!.tabs.getValue(1).webView
        val bridge = shadowOf(webView).getJavascriptInterface(BrowserPageScripts.USERSCRIPT_BRIDGE) as BrowserUserscriptBridge

        bridge.setValue(own, "seen", "1")
        bridge.setValue(other, "token", "\"abc\"")
        assertEquals("1" to "[\"seen\"]", bridge.getValue(own, "seen") to bridge.listValues(own))
        assertEquals(null to "[]", bridge.getValue(other, "token") to bridge.listValues(other))
    }

    @Test
    fun withoutABrowserTheLiveSnapshotIsUnavailable() {
        val reply = host("getLiveBrowserSessionSnapshot").result as Map<*, *>

        assertEquals(false, reply["available"])
        assertEquals(emptyList<Any>(), reply["tabs"])
        assertEquals("BROWSER_SESSION_CALL_FAILED", host("hostGoBack").code)
    }

    @Test
    fun capturePreviewFrameReturnsAPngOfTheActiveTab() {
        tool("navigate", "url" to "$base/")

        val frame = host("capturePreviewFrame", "maxWidth" to 200).result as Map<*, *>

        assertEquals("$base/", frame["currentUrl"])
        assertEquals(412, frame["imageWidth"])
        val dataUrl = frame["imageDataUrl"] as String
        assertTrue(dataUrl, dataUrl.startsWith("data:image/png;base64,"))
        val png = Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT)
        assertEquals(listOf(0x89, 'P'.code, 'N'.code, 'G'.code), png.take(4).map { it.toInt() and 0xff })
    }

    @Test
    fun aPageScriptActionRunsItsScriptInThePageAndReadsItsValue() {
        tool("navigate", "url" to "$base/")
        val webView = LiveAgentBrowserSessionManager.store.current()!!.tabs.getValue(1).webView
        val outcome = CompletableFuture.supplyAsync {
            runBlocking { LiveAgentBrowserSessionManager.executeTool(app, workspace, JsonObject(mapOf("action" to JsonPrimitive("get_text")))) }
        }

        dart.waitFor(10_000) { shadowOf(webView).lastEvaluatedJavascript.orEmpty().contains("innerText||''") }
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("{\"ok\":true,\"length\":4,\"text\":\"Home\"}")
        dart.waitFor(10_000) { outcome.isDone }

        assertEquals("Home", (outcome.get().payload["result"] as Map<*, *>)["text"])
    }
}
