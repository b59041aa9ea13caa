package cn.com.cyvera.bot.agent.tool.handlers

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import cn.com.cyvera.bot.agent.AgentCallback
import cn.com.cyvera.bot.agent.ToolExecutionResult
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * What the tool handlers share: the app, the JSON a tool result carries, the progress a long call
 * reports, and the answer for Android permissions the app lacks.
 */
class AgentToolHandlerHelper(context: Context) {
    val context: Context = context.applicationContext ?: context

    /** The result's members as JSON text (maps, lists, numbers, booleans and strings kept as such). */
    fun encodeLocalizedPayload(payload: Map<String, Any?>): String = toJson(payload).toString()

    /** Reports a step of a running call on the tool's card. */
    suspend fun reportToolProgress(callback: AgentCallback, toolCallId: String, toolName: String, progress: String, extras: Map<String, Any?>) {
        callback.onToolCallProgress(toolCallId, toolName, progress, extras)
    }

    /** Null when every permission is granted, else the result naming the missing ones. */
    fun permissionRequiredResult(toolName: String, permissions: List<String>): ToolExecutionResult.PermissionRequired? {
        val missing = permissions.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        return if (missing.isEmpty()) null else ToolExecutionResult.PermissionRequired(toolName, missing)
    }

    companion object {
        fun toJson(value: Any?): JsonElement = when (value) {
            null -> JsonNull
            is JsonElement -> value
            is Map<*, *> -> JsonObject(value.entries.associate { (key, item) -> key.toString() to toJson(item) })
            is Iterable<*> -> JsonArray(value.map { toJson(it) })
            is Array<*> -> JsonArray(value.map { toJson(it) })
            is Boolean -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        }
    }
}
