package cn.com.cyvera.bot.start

import android.net.Uri
import android.os.Looper
import java.io.File
import org.json.JSONArray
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
            val channel = entry.getString("channel")
            val method = entry.getString("method")
            // "system": {"permissions": "grant"|"deny", "pick": <uri>} answers the screens the call opens.
            val screens = entry.optJSONObject("system")?.let { system ->
                SystemScreens(system.optString("permissions") == "grant", system.optString("pick").takeIf { it.isNotEmpty() }?.let(Uri::parse), dart.activity)
            }
            val reply = dart.call(channel, method, resolve(refer(DartSide.decode(entry.opt("arguments")), replies))) { screens?.step(); Phone.step() }
            replies[i] = reply.result
            println("$channel $method -> $reply")
            (reply.result as? Map<*, *>)?.forEach { (name, value) -> replied[name.toString()] = value }
            dart.waitFor(entry.optLong("waitMillis", 0)) { screens?.step(); Phone.step(); false }
            dart.takeReceived().forEach { (from, item) -> println("$from <- $item") }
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
}
