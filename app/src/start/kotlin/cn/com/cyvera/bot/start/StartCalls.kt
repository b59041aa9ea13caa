package cn.com.cyvera.bot.start

import android.net.Uri
import android.os.Looper
import cn.com.cyvera.bot.agent.AgentWorkspaceDescriptor
import cn.com.cyvera.bot.agent.BrowserHostStore
import cn.com.cyvera.bot.agent.LiveAgentBrowserSessionManager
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
    @Test
    fun run() {
        val path = System.getProperty("calls") ?: error("name the calls file with -Dcalls=<file>")
        val calls = JSONArray(File(path).readText())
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
        for (i in 0 until calls.length()) {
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
            // {"browser_use": {<arguments>}} plays the agent's browser_use tool call directly (without a model turn).
            if (entry.has("browser_use")) {
                println("browser_use -> " + browserUse(dart, entry.getJSONObject("browser_use")))
                continue
            }
            val channel = entry.getString("channel")
            val method = entry.getString("method")
            // "system": {"permissions": "grant"|"deny", "pick": <uri>} answers the screens the call opens.
            val screens = entry.optJSONObject("system")?.let { system ->
                SystemScreens(system.optString("permissions") == "grant", system.optString("pick").takeIf { it.isNotEmpty() }?.let(Uri::parse))
            }
            val arguments = resolve(refer(DartSide.decode(entry.opt("arguments")), replies))
            // "async": true sends the call and goes on; its reply is printed when it has come.
            if (entry.optBoolean("async")) {
                pending += Triple(channel, method, dart.send(channel, method, arguments))
            } else {
                val reply = dart.call(channel, method, arguments) { screens?.step() }
                replies[i] = reply.result
                println("$channel $method -> $reply")
                (reply.result as? Map<*, *>)?.forEach { (name, value) -> replied[name.toString()] = value }
            }
            dart.waitFor(entry.optLong("waitMillis", 0)) { false }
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
