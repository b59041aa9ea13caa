package cn.com.cyvera.bot.webchat

import android.content.Context
import android.os.Handler
import android.os.Looper
import cn.com.cyvera.bot.agent.runtime.currentOwnerPrefix
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Tells the Flutter screens that chat data changed elsewhere (the cloud agent's history, another
 * account): each dispatch is a call on the bound method channels, made on the main thread.
 */
object FlutterChatSyncBridge {
    private val channels = CopyOnWriteArraySet<MethodChannel>()

    fun bind(channel: MethodChannel) {
        channels += channel
    }

    fun dispatch(method: String, arguments: Map<String, Any?>) {
        Handler(Looper.getMainLooper()).post { dispatchToBoundChannels(method, arguments) }
    }

    fun dispatchToBoundChannels(method: String, arguments: Map<String, Any?>) {
        channels.forEach { it.invokeMethod(method, arguments) }
    }

    /** The signed-in account changed: the cloud conversations shown are now another owner's. */
    fun dispatchNaHistoryOwnerChanged(context: Context) {
        dispatch("onConversationListChanged", mapOf("reason" to "na_history_owner_changed", "naOwnerPrefix" to currentOwnerPrefix(context)))
    }
}
