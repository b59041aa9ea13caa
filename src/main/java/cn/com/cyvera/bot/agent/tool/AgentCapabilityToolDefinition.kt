package cn.com.cyvera.bot.agent.tool

import kotlinx.serialization.json.JsonObject

/** A tool a capability module offers the model, with what the chat shows of it (displayName, toolType, serverName). */
data class AgentCapabilityToolDefinition(
    val name: String,
    val displayName: String,
    val description: String,
    val parameters: JsonObject,
    val toolType: String,
    val serverName: String?,
)
