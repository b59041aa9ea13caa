package cn.com.cyvera.bot.agent.runtime

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Hands an extension notification of an ACP agent (a method outside the protocol's own) to the app
 * as a runtime event.
 */
internal suspend fun emitAcpExtensionNotification(runtime: LocalAcpRuntime, connection: AcpRuntimeConnection, method: String, params: JsonElement?) {
    // Notifications from a connection that is no longer the current one are dropped
    if (runtime.connection != connection) return
    runtime.emitHostMessage(
        linkedMapOf(
            "jsonrpc" to "2.0",
            "method" to method,
            "params" to jsonToAny(params ?: JsonNull),
            "acpExtensionNotification" to true
        ),
        connection
    )
}
