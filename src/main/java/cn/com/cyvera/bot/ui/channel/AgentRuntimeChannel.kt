package cn.com.cyvera.bot.ui.channel

import android.content.Context
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.agent.runtime.AgentRuntimeManager
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The agent runtime for Flutter: the method channel ("cn.com.cyvera.bot/agent_runtime") runs the
 * runtime's operations (AgentRuntimeManager.handleMethod, the method name being the operation's,
 * the arguments its params), each on its own so a running prompt does not hold up a cancel; the
 * event channel ("cn.com.cyvera.bot/agent_runtime_events") streams the runtime's events while
 * Flutter listens (events sent while nobody listens wait for the next listener).
 */
class AgentRuntimeChannel(private val context: Context) : EventChannel.StreamHandler {
    @JvmField
    var eventSink: EventChannel.EventSink? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val manager get() = AgentRuntimeManager.getInstance(context)

    fun setChannel(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(::handleMethodCall)
        EventChannel(messenger, EVENTS).setStreamHandler(this)
    }

    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val wrapper = MethodResultWrapper(result)
        val params = (call.arguments as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }.orEmpty()
        scope.launch {
            runCatching { manager.handleMethod(call.method, params) }
                .onSuccess { wrapper.success(it) }
                .onFailure { error ->
                    OmniLog.e("AgentRuntimeChannel", "${call.method} failed: ${error.message}")
                    wrapper.error("AGENT_RUNTIME_ERROR", error.message ?: error.javaClass.simpleName, null)
                }
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
        @Suppress("UNCHECKED_CAST")
        manager.attachEventListener(`AgentRuntimeChannel$$ExternalSyntheticLambda0`(this, 0) as (Map<String, Any?>) -> Unit)
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
        manager.attachEventListener(null)
    }

    companion object {
        const val CHANNEL = "cn.com.cyvera.bot/agent_runtime"
        const val EVENTS = "cn.com.cyvera.bot/agent_runtime_events"
    }
}
