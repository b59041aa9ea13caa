package cn.com.cyvera.bot.start

import android.net.Uri
import android.os.Looper
import cn.com.cyvera.bot.agent.AgentWorkspaceDescriptor
import cn.com.cyvera.bot.agent.BrowserHostStore
import cn.com.cyvera.bot.agent.LiveAgentBrowserSessionManager
import cn.com.cyvera.bot.mcp.RemoteMcpClient
import java.io.File
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.server.ShizukuService

/**
 * The start command (README): runs the real App and MainActivity under Robolectric and plays the Dart
 * side with the calls in the JSON file named by -Dcalls, printing one line per reply, and one per
 * event or call the platform side sent back to Dart.
 */
@RunWith(RobolectricTestRunner::class)
class StartCalls {
    // The embedded server's call logging (jansi) swaps System.out for the raw stdout, which the test runner can't read.
    private val out = System.out

    @Test
    fun run() {
        val path = System.getProperty("calls") ?: error("name the calls file with -Dcalls=<file>")
        val calls = JSONArray(File(path).readText())
        // The phone binds an app's own service as the system does: it creates it and hands back its onBind binder.
        System.setProperty("robolectric.bindRealServices", "true")
        val dart = DartSide()
        val pending = mutableListOf<Triple<String, String, () -> DartSide.Reply?>>()
        // -Dshizuku=root|shell: the device's Shizuku server (stand-in) runs, started as root or over adb.
        System.getProperty("shizuku")?.takeIf { it == "root" || it == "shell" }?.let {
            ShizukuService.start(dart.activity, it)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The members of earlier map replies: an argument "$name" stands for the latest value of name.
        val replied = HashMap<String, Any?>()
        fun resolve(value: Any?): Any? = when {
            value is String && value.startsWith("$") && replied.containsKey(value.drop(1)) -> replied[value.drop(1)]
            value is Map<*, *> -> HashMap(value.mapValues { resolve(it.value) })
            else -> value
        }
        val replies = HashMap<Int, Any?>()
        val http = Http(dart)
        val streamed = mutableListOf<String>()
        val streams = mutableListOf<() -> Unit>()
        for (i in 0 until calls.length()) {
            System.setOut(out)
            val entry = calls.getJSONObject(i)
            // {"open": <url>} opens a page (e.g. a sign-in page) as the user's browser would.
            if (entry.has("open")) {
                println("browser ${Browser.open(resolve(entry.getString("open")).toString())}")
                dart.waitFor(entry.optLong("waitMillis", 0)) { false }
                continue
            }
            // {"preferences": <file>, "values": {<key>: <string>}} writes settings (e.g. a stand-in's address) first.
            if (entry.has("preferences")) {
                val values = entry.getJSONObject("values")
                val editor = dart.activity.getSharedPreferences(entry.getString("preferences"), 0).edit()
                values.keys().forEach { editor.putString(it, values.getString(it)) }
                editor.commit()
                continue
            }
            // {"packages": [{"packageName": …, "label": …}]} installs launchable apps on the phone.
            if (entry.has("packages")) {
                val packages = entry.getJSONArray("packages")
                for (p in 0 until packages.length()) packages.getJSONObject(p).let { SystemScreens.installApp(it.getString("packageName"), it.getString("label")) }
                continue
            }
            // {"grant": [<permission>…]} grants Android permissions, as the user would in the system settings.
            if (entry.has("grant")) {
                val permissions = entry.getJSONArray("grant")
                shadowOf(dart.activity.application).grantPermissions(*Array(permissions.length()) { permissions.getString(it) })
                continue
            }
            // {"http": {"method", "url", "headers", "body"}} sends a request to the app's embedded server as a
            // client would ("$name" inside a string stands for a member of an earlier reply, or a response
            // header); with "stream": true the response's lines (e.g. server-sent events) are printed as they come.
            if (entry.has("http")) {
                http(entry, dart, http, replied, streamed, streams)
                continue
            }
            // {"browser_use": {<arguments>}} plays the agent's browser_use tool call directly (without a model turn).
            if (entry.has("browser_use")) {
                println("browser_use -> " + browserUse(dart, entry.getJSONObject("browser_use")))
                continue
            }
            // {"mcp_tool": {"name": "mcp.<serverId>.<toolName>", "arguments": {…}}} plays the agent's call of a remote MCP tool.
            if (entry.has("mcp_tool")) {
                println("mcp_tool -> " + mcpTool(dart, entry.getJSONObject("mcp_tool")))
                continue
            }
            // {"settings": {"overlays": true, "accessibility": true}}: what the user turns on in the phone's settings.
            if (entry.has("settings")) {
                val settings = entry.getJSONObject("settings")
                if (settings.has("overlays")) Phone.allowOverlays(settings.getBoolean("overlays"))
                if (settings.optBoolean("accessibility")) Phone.enableAccessibility(dart.activity)
                continue
            }
            // {"tap": [x, y]}: the user's finger on the screen (e.g. over the app's overlays).
            if (entry.has("tap")) {
                entry.getJSONArray("tap").let { Phone.tap(it.getDouble(0).toFloat(), it.getDouble(1).toFloat()) }
                dart.waitFor(entry.optLong("waitMillis", 0)) { Phone.step(); false }
                continue
            }
            // {"clock": "+2m"}: time passes on the phone (s, m, h or d); the system delivers the alarms due by then.
            if (entry.has("clock")) {
                val (amount, unit) = Regex("\\+(\\d+)([smhd])").matchEntire(entry.getString("clock"))!!.destructured
                Phone.passTime(amount.toLong() * mapOf("s" to 1_000L, "m" to 60_000L, "h" to 3_600_000L, "d" to 86_400_000L).getValue(unit))
                dart.waitFor(entry.optLong("waitMillis", 0)) { Phone.step(); false }
                continue
            }
            val channel = entry.getString("channel")
            val method = entry.getString("method")
            // "system": {"permissions": "grant"|"deny", "pick": <uri>} answers the screens the call opens.
            val screens = entry.optJSONObject("system")?.let { system ->
                SystemScreens(system.optString("permissions") == "grant", system.optString("pick").takeIf { it.isNotEmpty() }?.let(Uri::parse), dart.activity)
            }
            val arguments = resolve(refer(DartSide.decode(entry.opt("arguments")), replies))
            // "async": true sends the call and goes on; its reply is printed when it has come.
            if (entry.optBoolean("async")) {
                pending += Triple(channel, method, dart.send(channel, method, arguments))
            } else {
                val reply = dart.call(channel, method, arguments) { screens?.step(); Phone.step() }
                replies[i] = reply.result
                println("$channel $method -> $reply")
                (reply.result as? Map<*, *>)?.forEach { (name, value) -> replied[name.toString()] = value }
            }
            dart.waitFor(entry.optLong("waitMillis", 0)) { screens?.step(); Phone.step(); false }
            // An event's members (and its params') count as replied too, e.g. a permission request's "$requestId".
            fun remember(value: Any?): Unit? = (value as? Map<*, *>)?.forEach { (name, member) ->
                replied[name.toString()] = member
                if (name == "params") remember(member)
            }
            dart.takeReceived().forEach { (from, item) -> println("$from <- $item"); remember(item.result) }
            // The system screens the call started (unless "system" answered them), as intent URIs.
            if (screens == null) {
                generateSequence { shadowOf(dart.activity.application).nextStartedActivity }.forEach { println("activity <- ${it.toUri(0)}") }
            }
            printAnswered(pending)
        }
        dart.waitFor(30_000) { pending.all { it.third() != null } }
        dart.takeReceived().forEach { (from, item) -> println("$from <- $item") }
        printAnswered(pending)
        streams.forEach { it() }
        printStreamed(streamed)
    }

    private fun http(entry: JSONObject, dart: DartSide, http: Http, replied: MutableMap<String, Any?>, streamed: MutableList<String>, streams: MutableList<() -> Unit>) {
        fun fill(text: String) = Regex("\\$([\\w-]+)").replace(text) { m -> replied[m.groupValues[1]]?.let { v -> (v as? Number)?.toLong()?.toString() ?: v.toString() } ?: m.value }
        val request = entry.getJSONObject("http")
        val method = request.optString("method", "GET")
        val url = fill(request.getString("url"))
        val headers = request.optJSONObject("headers")?.let { h -> h.keys().asSequence().associateWith { fill(h.getString(it)) } }.orEmpty()
        val body = request.opt("body")?.let { fill(if (it is String) it else it.toString()) }
        if (entry.optBoolean("stream")) {
            streams += http.stream(url, headers) { line -> synchronized(streamed) { streamed += line } }
            println("http GET $url -> streaming")
        } else {
            val response = http.request(method, url, headers, body)
            System.setOut(out)
            println("http $method $url -> ${response.status} ${response.body.trim().replace("\n", "\\n")}")
            response.headers.forEach { (name, value) -> replied[name] = value }
            // A JSON object body (or the data line of an event-stream body) gives its members.
            val json = response.body.lines().firstOrNull { it.startsWith("data:") }?.removePrefix("data:") ?: response.body
            (runCatching { DartSide.decode(JSONObject(json.trim())) }.getOrNull() as? Map<*, *>)?.forEach { (name, value) -> replied[name.toString()] = value }
        }
        dart.waitFor(entry.optLong("waitMillis", 0)) { false }
        printStreamed(streamed)
    }

    private fun printStreamed(streamed: MutableList<String>) = synchronized(streamed) {
        System.setOut(out)
        streamed.filter { it.isNotEmpty() }.forEach { println("http <- $it") }
        streamed.clear()
    }

    private fun printAnswered(pending: MutableList<Triple<String, String, () -> DartSide.Reply?>>) {
        pending.removeAll { (channel, method, reply) ->
            reply()?.also { println("$channel $method -> $it") } != null
        }
    }

    /** A string "@<n>.<key or index>…" in the arguments stands for that value of entry n's reply (e.g. "@0.item.id"). */
    private fun refer(value: Any?, replies: Map<Int, Any?>): Any? = when (value) {
        is HashMap<*, *> -> HashMap(value.mapValues { refer(it.value, replies) })
        is ArrayList<*> -> ArrayList(value.map { refer(it, replies) })
        is String -> if (!Regex("@\\d+(\\.\\w+)*").matches(value)) value else value.drop(1).split('.').let { path ->
            path.drop(1).fold(replies[path[0].toInt()]) { v, key -> if (v is List<*>) v.getOrNull(key.toInt()) else (v as? Map<*, *>)?.get(key) }
        }
        else -> value
    }

    private fun mcpTool(dart: DartSide, call: JSONObject): String {
        val arguments = BrowserHostStore.json.parseToJsonElement(call.optJSONObject("arguments")?.toString() ?: "{}").jsonObject
        val result = CompletableFuture.supplyAsync { runBlocking { RemoteMcpClient().use { it.callTool(call.getString("name"), arguments) } } }
        dart.waitFor(60_000) { result.isDone }
        return result.get().toString()
    }

    private fun browserUse(dart: DartSide, arguments: JSONObject): String {
        val root = File(dart.activity.filesDir, "workspace").path
        val workspace = AgentWorkspaceDescriptor("start", root, "omnibot://workspace", root)
        val json = BrowserHostStore.json.parseToJsonElement(arguments.toString()).jsonObject
        val call = CompletableFuture.supplyAsync {
            runCatching { runBlocking { LiveAgentBrowserSessionManager.executeTool(dart.activity, workspace, json) } }
        }
        dart.waitFor(120_000) { call.isDone }
        return call.get().fold(
            { "ok " + DartSide.json(mapOf("summaryText" to it.summaryText, "payload" to it.payload, "artifacts" to it.artifacts)) },
            { "error ${it.javaClass.simpleName}: ${it.message}" }
        )
    }
}
