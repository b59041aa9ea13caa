package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.llm.ChatCompletionFunction
import cn.com.cyvera.baselib.llm.ChatCompletionTool
import cn.com.cyvera.bot.agent.tool.AgentCapabilityToolDefinition
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The tools offered to the model, by name, in the order given: their function schemas, what the chat
 * shows of each (RuntimeToolDescriptor), and the check of a call's arguments against its schema.
 */
class AgentToolRegistry(definitions: List<AgentCapabilityToolDefinition> = emptyList()) : AgentToolCatalog {
    data class RuntimeToolDescriptor(
        val name: String,
        val displayName: String,
        val toolType: String,
        val serverName: String? = null,
    )

    private val definitionsByName: Map<String, AgentCapabilityToolDefinition> = definitions.associateByTo(LinkedHashMap()) { it.name }

    val allToolsByName: Map<String, ChatCompletionTool> = definitionsByName.mapValuesTo(LinkedHashMap()) { (name, tool) ->
        ChatCompletionTool(function = ChatCompletionFunction(name, tool.description, tool.parameters))
    }

    val definitions: List<AgentCapabilityToolDefinition> get() = definitionsByName.values.toList()

    override fun getToolsForModel(): List<ChatCompletionTool> = allToolsByName.values.toList()

    /** A tool's display name and type; a tool without a definition is shown under its own name. */
    override fun runtimeDescriptor(toolName: String): RuntimeToolDescriptor =
        definitionsByName[toolName]?.let { RuntimeToolDescriptor(it.name, it.displayName, it.toolType, it.serverName) }
            ?: RuntimeToolDescriptor(toolName, toolName, toolName)

    /** The same tools without the named ones (a subagent does not dispatch subagents). */
    fun without(names: Set<String>): AgentToolRegistry = AgentToolRegistry(definitions.filter { it.name !in names })

    /**
     * Checks the arguments against the tool's parameter schema (required members, types, enums,
     * bounds, undeclared members where additionalProperties is false); IllegalArgumentException
     * names the first fault.
     */
    override fun validateArguments(toolName: String, arguments: JsonObject) {
        val schema = requireNotNull(definitionsByName[toolName]) { "Unknown tool: $toolName" }.parameters
        check(schema, arguments, "arguments")
    }

    private fun check(schema: JsonObject, value: JsonElement, path: String) {
        val type = (schema["type"] as? JsonPrimitive)?.contentOrNull
        val primitive = value as? JsonPrimitive
        when (type) {
            "object" -> {
                require(value is JsonObject) { "$path must be an object" }
                val properties = schema["properties"] as? JsonObject ?: JsonObject(emptyMap())
                (schema["required"] as? JsonArray)?.forEach { name ->
                    val key = name.jsonPrimitive.content
                    require(value[key] != null && value[key] != JsonNull) { "$key is required" }
                }
                for ((key, item) in value) {
                    val property = properties[key] as? JsonObject
                    if (property == null) {
                        require((schema["additionalProperties"] as? JsonPrimitive)?.booleanOrNull != false) { "$key is not a parameter" }
                        (schema["additionalProperties"] as? JsonObject)?.let { check(it, item, key) }
                    } else if (item != JsonNull) {
                        check(property, item, key)
                    }
                }
            }
            "array" -> {
                require(value is JsonArray) { "$path must be an array" }
                (schema["items"] as? JsonObject)?.let { items -> value.forEach { check(items, it, path) } }
            }
            "string" -> {
                require(primitive != null && primitive.isString) { "$path must be a string" }
                val length = primitive.content.length
                schema["minLength"]?.jsonPrimitive?.longOrNull?.let { require(length >= it) { "$path is shorter than $it" } }
                schema["maxLength"]?.jsonPrimitive?.longOrNull?.let { require(length <= it) { "$path is longer than $it" } }
            }
            "integer", "number" -> {
                val number = primitive?.takeIf { !it.isString }?.let { if (type == "integer") it.longOrNull?.toDouble() else it.doubleOrNull }
                require(number != null) { "$path must be ${if (type == "integer") "an integer" else "a number"}" }
                schema["minimum"]?.jsonPrimitive?.doubleOrNull?.let { require(number >= it) { "$path is below $it" } }
                schema["maximum"]?.jsonPrimitive?.doubleOrNull?.let { require(number <= it) { "$path is above $it" } }
            }
            "boolean" -> require(primitive != null && !primitive.isString && primitive.booleanOrNull != null) { "$path must be a boolean" }
        }
        (schema["enum"] as? JsonArray)?.let { allowed ->
            require(allowed.any { it == value }) { "$path must be one of ${allowed.joinToString { it.jsonPrimitive.content }}" }
        }
    }

    companion object {
        /** Definitions from tool entries as AgentToolDefinitions builds them ({type, function: {name, displayName, …}}). */
        fun definitionsOf(tools: List<JsonObject>): List<AgentCapabilityToolDefinition> = tools.map { tool ->
            val function = tool.getValue("function").jsonObject
            fun text(key: String) = (function[key] as? JsonPrimitive)?.contentOrNull
            val name = text("name").orEmpty()
            AgentCapabilityToolDefinition(
                name,
                text("displayName") ?: name,
                text("description").orEmpty(),
                function["parameters"] as? JsonObject ?: JsonObject(emptyMap()),
                text("toolType") ?: "builtin",
                text("serverName"),
            )
        }
    }
}
