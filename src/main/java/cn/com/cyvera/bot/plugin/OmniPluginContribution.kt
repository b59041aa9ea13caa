package cn.com.cyvera.bot.plugin

import kotlinx.serialization.json.JsonObject

/**
 * What one plugin adds: tool definitions for the model (OpenAI function format) with their
 * handlers, and actions the host can invoke (invokeAction) with theirs.
 */
data class OmniPluginContribution(
    val toolDefinitions: List<JsonObject> = emptyList(),
    val toolHandlers: List<ToolHandler> = emptyList(),
    val actionDefinitions: List<ActionDefinition> = emptyList(),
    val actionHandlers: List<ActionHandler> = emptyList(),
) {
    /** Runs the tools named in toolNames; the reply is the tool's JSON result. */
    interface ToolHandler {
        val toolNames: Set<String>

        suspend fun execute(toolName: String, arguments: JsonObject): JsonObject
    }

    /** An action; the platform fills ownerPluginId with the id of the plugin that contributed it. */
    data class ActionDefinition(
        val id: String,
        val title: String,
        val description: String = "",
        val ownerPluginId: String = "",
    )

    interface ActionHandler {
        val actionIds: Set<String>

        suspend fun execute(actionId: String, arguments: JsonObject): JsonObject
    }
}
