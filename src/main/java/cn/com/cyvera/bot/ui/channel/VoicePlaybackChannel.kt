package cn.com.cyvera.bot.ui.channel

import android.content.Context
import cn.com.cyvera.bot.voice.SceneVoicePlaybackManager
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The read-aloud channel: "cn.com.cyvera.bot/voice_playback" queues a reply to be read aloud
 * (playVoice) and stops it (stopVoice); "cn.com.cyvera.bot/voice_playback_events" streams each state
 * change of a message ({messageId, state, replayable[, message]}) to the Dart side while it listens.
 */
class VoicePlaybackChannel(context: Context) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    val manager = SceneVoicePlaybackManager(context).also { it.eventEmitter = ::sendEvent }
    @Volatile var eventSink: EventChannel.EventSink? = null

    fun setChannel(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(this)
        EventChannel(messenger, EVENTS).setStreamHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val wrapper = MethodResultWrapper(result)
        val messageId = call.argument<String>("messageId")
        when (call.method) {
            "playVoice" -> {
                val text = call.argument<String>("text").orEmpty()
                if (messageId.isNullOrBlank() || text.isBlank()) {
                    wrapper.error(null, "VOICE_PLAYBACK_FAILED", "messageId and text are required")
                } else {
                    manager.enqueue(messageId, text)
                    wrapper.success(true)
                }
            }
            "stopVoice" -> {
                manager.stop(messageId?.takeIf { it.isNotBlank() })
                wrapper.success(true)
            }
            else -> wrapper.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /** Sends a state event to the Dart side, when it listens (on the main thread). */
    fun sendEvent(map: Map<String, Any?>) {
        val eventSink = this.eventSink
        if (eventSink != null) {
            eventSink.success(map)
        }
    }

    companion object {
        const val CHANNEL = "cn.com.cyvera.bot/voice_playback"
        const val EVENTS = "cn.com.cyvera.bot/voice_playback_events"
    }
}
