package cn.com.cyvera.bot.start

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
        val pending = mutableListOf<Triple<String, String, () -> DartSide.Reply?>>()
        // -Dshizuku=root|shell: the device's Shizuku server (stand-in) runs, started as root or over adb.
        System.getProperty("shizuku")?.takeIf { it == "root" || it == "shell" }?.let {
            ShizukuService.start(dart.activity, it)
            shadowOf(Looper.getMainLooper()).idle()
        }
        for (i in 0 until calls.length()) {
            val entry = calls.getJSONObject(i)
            // {"preferences": <file>, "values": {<key>: <string>}} writes settings (e.g. a stand-in's address) first.
            if (entry.has("preferences")) {
                val values = entry.getJSONObject("values")
                val editor = dart.activity.getSharedPreferences(entry.getString("preferences"), 0).edit()
                values.keys().forEach { editor.putString(it, values.getString(it)) }
                editor.commit()
                continue
            }
            val channel = entry.getString("channel")
            val method = entry.getString("method")
            // "async": true sends the call and goes on; its reply is printed when it has come.
            if (entry.optBoolean("async")) {
                pending += Triple(channel, method, dart.send(channel, method, DartSide.decode(entry.opt("arguments"))))
            } else {
                val reply = dart.call(channel, method, DartSide.decode(entry.opt("arguments")))
                println("$channel $method -> $reply")
            }
            dart.waitFor(entry.optLong("waitMillis", 0)) { false }
            dart.takeReceived().forEach { (from, item) -> println("$from <- $item") }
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
}
