package cn.com.cyvera.bot.manager

import cn.com.cyvera.bot.mcp.McpServerManager
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.MethodCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal val MCP_SERVER_METHODS = setOf("startMcpServer", "stopMcpServer", "getMcpServerState")

/**
 * The embedded server (MCP and web chat): startMcpServer {port, host}, stopMcpServer and
 * getMcpServerState each answer the server state {enabled, running, host, port, token}.
 */
internal fun AssistsCoreManager.handleMcpServerCall(call: MethodCall, wrapper: MethodResultWrapper) {
    mainJob.launch {
        try {
            val state = when (call.method) {
                "startMcpServer" -> McpServerManager.start(
                    context,
                    call.argument<Number>("port")?.toInt() ?: McpServerManager.DEFAULT_PORT,
                    call.argument<String>("host")?.takeIf { it.isNotBlank() } ?: McpServerManager.DEFAULT_HOST,
                )
                "stopMcpServer" -> McpServerManager.stop(context)
                else -> McpServerManager.currentState()
            }
            withContext(Dispatchers.Main) { wrapper.success(state.toMap()) }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { wrapper.error("MCP_SERVER_ERROR", e.message, null) }
        }
    }
}
