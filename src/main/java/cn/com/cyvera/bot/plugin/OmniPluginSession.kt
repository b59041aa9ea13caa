package cn.com.cyvera.bot.plugin

import kotlinx.serialization.json.JsonObject

/**
 * The plugins' tools for one agent session, or one plugin's actions for an action call. It holds no
 * resources of its own: the plugins stay active after the session is closed.
 */
class OmniPluginSession(
    val toolDefinitions: List<JsonObject>,
    val toolHandlers: List<OmniPluginContribution.ToolHandler>,
    val actionDefinitions: List<OmniPluginContribution.ActionDefinition>,
    val actionHandlers: List<OmniPluginContribution.ActionHandler>,
) {
    suspend fun closeSuspending() = Unit
}
