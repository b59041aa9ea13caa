package cn.com.cyvera.bot.webchat

import android.content.Context
import android.os.Handler
import android.os.Looper
import cn.com.cyvera.bot.agent.runtime.currentOwnerPrefix
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Keeps the chat screens in step: a change is sent to the Flutter channels bound here (as a method
 * call to Dart) and, as a realtime event, to the web chat's event stream.
 */
object FlutterChatSyncBridge {
    private val channels = CopyOnWriteArraySet<MethodChannel>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val nextEventId = AtomicLong()
    private val events = MutableSharedFlow<RealtimeEvent>(extraBufferCapacity = 1024)

    /** The web chat's events, as they come (a late subscriber sees only later ones). */
    val realtimeEvents: SharedFlow<RealtimeEvent> = events

    fun bind(channel: MethodChannel) {
        channels += channel
    }

    /** Tells Flutter (on the main thread) and the web chat. */
    fun dispatch(method: String, payload: Map<String, Any?>) {
        mainHandler.post { dispatchToBoundChannels(method, payload) }
        publish(method, payload)
    }

    /** Calls method on every bound channel; must run on the main thread. */
    fun dispatchToBoundChannels(method: String, payload: Map<String, Any?>) {
        channels.forEach { it.invokeMethod(method, payload) }
    }

    /** The signed-in account changed, so the cloud agent's conversation list is another one. */
    fun dispatchNaHistoryOwnerChanged(context: Context) {
        dispatch("onConversationListChanged", mapOf("reason" to "na_history_owner_changed", "naOwnerPrefix" to currentOwnerPrefix(context)))
    }

    /** A realtime event for the web chat only. */
    fun publish(event: String, data: Map<String, Any?>) {
        events.tryEmit(RealtimeEvent(nextEventId.incrementAndGet().toString(), event, LinkedHashMap(data), System.currentTimeMillis()))
    }
}
