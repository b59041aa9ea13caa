package cn.com.cyvera.bot.mcp

import android.content.Context
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequestParams
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.McpJson
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The stateless MCP protocol (version 2026-07-28): each POST to /mcp is one JSON-RPC request,
 * answered in the response without a session. The method is the body's, or the Mcp-Method header's.
 */
object ModernMcpProtocol {
    const val VERSION = "2026-07-28"

    suspend fun handle(call: ApplicationCall, context: Context, scope: CoroutineScope) {
        val body = runCatching { McpJson.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
        if (body == null) {
            respond(call, error(JsonNull, -32700, "Parse error"))
            return
        }
        val id = body["id"] ?: JsonNull
        val method = (body["method"] as? JsonPrimitive)?.contentOrNull ?: call.request.headers["Mcp-Method"]
        val params = body["params"] as? JsonObject ?: JsonObject(emptyMap())
        val result: JsonElement = when (method) {
            "initialize" -> buildJsonObject {
                put("protocolVersion", VERSION)
                put("capabilities", buildJsonObject { put("tools", JsonObject(emptyMap())) })
                put("serverInfo", buildJsonObject { put("name", "omnibot-android"); put("version", "1.0.0") })
            }
            "ping" -> JsonObject(emptyMap())
            "tools/list" -> buildJsonObject {
                put("tools", JsonArray(createMcpServer(context).tools.values.map { McpJson.encodeToJsonElement(Tool.serializer(), it.tool) }))
            }
            "tools/call" -> {
                val name = params["name"]?.jsonPrimitive?.contentOrNull
                if (name == null) {
                    respond(call, error(id, -32602, "Invalid params: name is required"))
                    return
                }
                val request = CallToolRequest(CallToolRequestParams(name, params["arguments"] as? JsonObject))
                // The tool runs in the server's scope, so it finishes even if the client goes away.
                val outcome = scope.async { AndroidDeviceMcpServer.callTool(context, request) }.await()
                McpJson.encodeToJsonElement(CallToolResult.serializer(), outcome)
            }
            else -> {
                if ("id" !in body) {
                    call.respondText("", status = HttpStatusCode.Accepted)
                    return
                }
                respond(call, error(id, -32601, "Method not found: $method"))
                return
            }
        }
        respond(call, buildJsonObject { put("jsonrpc", "2.0"); put("id", id); put("result", result) })
    }

    private fun error(id: JsonElement, code: Int, message: String) = buildJsonObject {
        put("jsonrpc", "2.0")
        put("id", id)
        put("error", buildJsonObject { put("code", code); put("message", message) })
    }

    private suspend fun respond(call: ApplicationCall, message: JsonObject) {
        call.respondText(message.toString(), ContentType.Application.Json)
    }
}
