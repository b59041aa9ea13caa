package cn.com.cyvera.bot.plugin.sandbox

import android.content.Context
import cn.com.cyvera.bot.plugin.OmniPluginContribution
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Runs a sandbox plugin's tools (as tools of the model or as actions of the host): each tool's
 * executor becomes a database command on the plugin's table, run on its database in directory.
 * Arguments: query {where, orderBy, limit}, insert {values}, update {id, values}, delete {id}.
 */
class SandboxBundleToolHandler(
    private val context: Context,
    private val tools: List<SandboxBundleTool>,
    private val pluginId: String,
    private val directory: File,
    private val schemaPath: String?,
) : OmniPluginContribution.ToolHandler, OmniPluginContribution.ActionHandler {
    override val toolNames: Set<String> = tools.map { it.name }.toSet()

    override val actionIds: Set<String> get() = toolNames

    fun definitions(): List<JsonObject> = tools.map { tool ->
        buildJsonObject {
            put("type", "function")
            putJsonObject("function") {
                put("name", tool.name)
                put("description", tool.description)
                putJsonObject("parameters") {
                    put("type", "object")
                    putJsonObject("properties") {
                        fun property(name: String, type: String) = putJsonObject(name) { put("type", type) }
                        when (tool.executor) {
                            "query" -> { property("where", "object"); property("orderBy", "string"); property("limit", "integer") }
                            "insert" -> property("values", "object")
                            "update" -> { property("id", "integer"); property("values", "object") }
                            "delete" -> property("id", "integer")
                        }
                    }
                    putJsonArray("required") {
                        when (tool.executor) {
                            "insert" -> add(JsonPrimitive("values"))
                            "update" -> { add(JsonPrimitive("id")); add(JsonPrimitive("values")) }
                            "delete" -> add(JsonPrimitive("id"))
                        }
                    }
                }
            }
        }
    }

    override suspend fun execute(toolName: String, arguments: JsonObject): JsonObject = withContext(Dispatchers.IO) {
        val tool = tools.firstOrNull { it.name == toolName } ?: throw IllegalArgumentException("Unknown sandbox tool: $toolName")
        fun values(key: String) = LinkedHashMap((arguments[key] as? JsonObject).orEmpty().mapValues { value(it.value) })
        fun id() = value(arguments["id"] ?: JsonNull) ?: throw IllegalArgumentException("id is required")
        val command = when (tool.executor) {
            "query" -> SandboxPluginCommand.Query(
                pluginId,
                tool.table,
                values("where"),
                (arguments["orderBy"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
                (arguments["limit"] as? JsonPrimitive)?.intOrNull ?: 50,
            )
            "insert" -> SandboxPluginCommand.Insert(pluginId, tool.table, values("values"))
            "update" -> SandboxPluginCommand.Update(pluginId, tool.table, id(), values("values"))
            "delete" -> SandboxPluginCommand.Delete(pluginId, tool.table, id())
            else -> throw IllegalArgumentException("Unsupported sandbox bundle executor: ${tool.executor}")
        }
        AndroidSandboxPluginDatabase.openIn(directory, schemaPath).use { it.execute(command) }
    }

    private fun value(element: JsonElement): Any? = when {
        element is JsonNull -> null
        element is JsonPrimitive && element.isString -> element.content
        element is JsonPrimitive -> element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
        else -> element.toString()
    }
}
