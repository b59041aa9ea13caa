package cn.com.cyvera.bot.start

import android.content.pm.ProviderInfo
import android.os.Looper
import android.provider.CalendarContract
import cn.com.cyvera.bot.activity.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStoreProvider
import standin.CalendarProvider

/**
 * Plays the Dart side of the app's channels: it starts MainActivity (the App is already up under
 * Robolectric), sends method calls through the messenger to the handlers MainActivity registered, and
 * waits for each reply while running the main looper.
 */
class DartSide {
    init {
        Phone.newApp()
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    init {
        // The phone's calendar provider (stand-in), which Robolectric lacks, known to the package manager as on a device.
        val calendar = ProviderInfo().apply {
            authority = CalendarContract.AUTHORITY
            packageName = "com.android.providers.calendar"
            name = CalendarProvider::class.java.name
        }
        shadowOf(activity.packageManager).addOrUpdateProvider(calendar)
        Robolectric.buildContentProvider(CalendarProvider::class.java).create(calendar)
    }
    private val executor: DartExecutor = activity.flutterEngine!!.dartExecutor
    private val received = mutableListOf<Pair<String, Reply>>()

    /** A reply: a result, an error with its code, message and details, or not implemented. */
    data class Reply(val result: Any?, val code: String? = null, val message: String? = null, val details: Any? = null, val implemented: Boolean = true) {
        val isError get() = code != null || message != null

        override fun toString(): String = when {
            !implemented -> "not implemented"
            isError -> "error $code: $message" + (details?.let { " ${json(it)}" } ?: "")
            else -> "ok ${json(result)}"
        }
    }

    /** whileWaiting runs between looper turns until the reply comes (e.g. SystemScreens.step). */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMillis: Long = 30_000, whileWaiting: () -> Unit = {}): Reply {
        val reply = send(channel, method, arguments)
        waitFor(timeoutMillis) { if (reply() == null) whileWaiting(); reply() != null }
        return reply() ?: Reply(null, "TIMEOUT", "no reply within $timeoutMillis ms")
    }

    /** Sends a call without waiting: the reply is there (not null) once it came, while the main looper runs. */
    fun send(channel: String, method: String, arguments: Any? = null): () -> Reply? {
        listenTo(channel)
        var reply: Reply? = null
        val handled = executor.handleMessageFromDart(channel, MethodCall(method, arguments)) { envelope ->
            reply = envelope(envelope)
        }
        if (!handled) return { Reply(null, "NO_HANDLER", "no handler is registered on $channel") }
        return { reply }
    }

    /** What the platform side sent to Dart (events, invokeMethod calls) since the last call of this. */
    fun takeReceived(): List<Pair<String, Reply>> = synchronized(received) { received.toList().also { received.clear() } }

    fun waitFor(timeoutMillis: Long, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!done()) Thread.sleep(5)
        }
    }

    private fun listenTo(channel: String) {
        executor.setDartMessageHandler(channel) { message, reply ->
            val item = if (message is MethodCall) Reply(mapOf("method" to message.method, "arguments" to message.arguments)) else envelope(message)
            synchronized(received) { received += channel to item }
            reply.reply(null)
        }
    }

    companion object {
        // The app's secret stores need an Android keystore, which the JVM under Robolectric lacks.
        init {
            AndroidKeyStoreProvider.install()
        }

        fun envelope(value: Any?): Reply {
            val list = value as? List<*> ?: return Reply(null, implemented = false)
            return if (list.size == 1) Reply(list[0]) else Reply(null, list[0] as String?, list[1] as String?, list[2])
        }

        fun json(value: Any?): String = when (value) {
            null -> "null"
            is String -> JSONObject.quote(value)
            is ByteArray -> JSONArray(value.map { it.toInt() }).toString()
            else -> JSONObject.wrap(value)?.toString() ?: JSONObject.quote(value.toString())
        }

        /** A JSON value as the Flutter codec hands it to the platform: Integer or Long, Double, HashMap, ArrayList. */
        fun decode(value: Any?): Any? = when (value) {
            null, JSONObject.NULL -> null
            is JSONObject -> HashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = decode(value.get(it)) } }
            is JSONArray -> ArrayList<Any?>().also { list -> for (i in 0 until value.length()) list += decode(value.get(i)) }
            is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
            else -> value
        }
    }
}
