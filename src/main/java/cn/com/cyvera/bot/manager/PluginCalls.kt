package cn.com.cyvera.bot.manager

import cn.com.cyvera.bot.mcp.RemoteMcpConfigStore
import cn.com.cyvera.bot.mcp.RemoteMcpServerConfig
import cn.com.cyvera.bot.plugin.OmniPluginHost
import cn.com.cyvera.bot.resource.OfficeDocumentPreviewRepository
import cn.com.cyvera.bot.runlog.MapExtensionsKt
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.MethodCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

internal val PLUGIN_METHODS = setOf(
    "listOmniPlugins", "installOmniPlugin", "updateOmniPlugin", "listOmniPluginTools", "invokeOmniPluginAction",
    "readOfficePreview", "listRemoteMcpServers", "saveRemoteMcpServer",
)

private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().create()

/** A JSON value as the channel's codec carries it (maps, lists, numbers, strings, booleans). */
private fun JsonElement.toChannelValue(): Any? = gson.fromJson(toString(), Any::class.java)

/**
 * The main channel's plugin methods (the plugin host), the office document preview and the remote
 * MCP servers (the README's channel table lists the arguments and replies).
 */
internal fun AssistsCoreManager.handlePluginCall(call: MethodCall, wrapper: MethodResultWrapper) {
    if (call.method == "readOfficePreview") {
        mainJob.launch {
            OfficeDocumentPreviewRepository.loadOfficePreview(call.argument<String>("path").orEmpty(), call.argument<String>("type").orEmpty(), wrapper)
        }
        return
    }
    mainJob.launch {
        val host = OmniPluginHost.from(context)
        val errorCode = if (call.method.contains("RemoteMcp")) "REMOTE_MCP_SERVER_ERROR" else "OMNI_PLUGIN_ERROR"
        try {
            fun pluginId() = call.argument<String>("pluginId")?.trim().orEmpty().also { require(it.isNotEmpty()) { "pluginId is required" } }
            val result: Any? = when (call.method) {
                "listOmniPlugins" -> host.list().map { it.toMap() }
                "installOmniPlugin" -> host.install(pluginId()).toMap()
                "updateOmniPlugin" -> host.update(pluginId()).toMap()
                "listOmniPluginTools" -> host.listToolDefinitions().map { it.toChannelValue() }
                "invokeOmniPluginAction" -> {
                    val arguments = Json.parseToJsonElement(gson.toJson(MapExtensionsKt.mapArg(call.argument<Any>("arguments")))).jsonObject
                    host.invokeAction(pluginId(), call.argument<String>("actionId").orEmpty(), arguments).toChannelValue()
                }
                "listRemoteMcpServers" -> RemoteMcpConfigStore.listServers().map { it.toMap() - "session" }
                else -> {
                    val server = RemoteMcpServerConfig.fromMap(MapExtensionsKt.mapArg(call.arguments))
                    RemoteMcpConfigStore.saveServer(server)
                    server.toMap() - "session"
                }
            }
            withContext(Dispatchers.Main) { wrapper.success(result) }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { wrapper.error(errorCode, e.message, null) }
        }
    }
}
