/*
 * Serializable connector with required id and type; a missing config decodes as an empty JSON
 * object.
 */
package cn.com.cyvera.bot.plugin.sandbox

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class SandboxProjectConnector(
    val id: String,
    val type: String,
    val config: JsonObject = JsonObject(emptyMap()),
)
