package cn.com.cyvera.bot.omniflow

import android.content.Context
import cn.com.cyvera.bot.plugin.OmniPluginHost
import cn.com.cyvera.bot.plugin.official.OfficialOmniPluginProviders
import cn.com.cyvera.bot.runlog.MapExtensionsKt
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The OmniFlow tools channel ("cn.com.cyvera.bot/omniflow_tool"): callTool {name, arguments} and
 * listTools run tools/call and tools/list in OmniFlow's Python runtime, which calls back into the
 * device dispatcher's host calls. The OmniVLM Lite plugin must be enabled.
 */
class OmniFlowToolChannel(private val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val dispatcher = OmniFlowDeviceDispatcher(context.applicationContext)

    fun setChannel(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(::handle)
    }

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        val wrapper = MethodResultWrapper(result)
        val operation = when (call.method) {
            "callTool" -> "tools/call"
            "listTools" -> "tools/list"
            else -> return wrapper.notImplemented()
        }
        scope.launch {
            try {
                val enabled = OmniPluginHost.from(context).list()
                    .any { it.descriptor.id == OfficialOmniPluginProviders.OMNI_VLM_LITE && it.enabled }
                check(enabled) { "omniflow_plugin_disabled" }
                val payload = if (operation == "tools/call") {
                    val name = call.argument<String>("name")?.trim().orEmpty()
                    require(name.isNotEmpty()) { "name_required" }
                    mapOf("name" to name, "arguments" to MapExtensionsKt.mapArg(call.argument<Any>("arguments")))
                } else {
                    emptyMap()
                }
                val map = MapExtensionsKt.mapArg(OmniFlowPythonRuntime.runOperation(context, operation, payload, dispatcher.hostCall))
                withContext(Dispatchers.Main) { wrapper.success(map) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { wrapper.error("OMNIFLOW_TOOL_FAILED", e.message, null) }
            }
        }
    }

    companion object {
        const val CHANNEL = "cn.com.cyvera.bot/omniflow_tool"
    }
}
