package cn.com.cyvera.bot.plugin.sandbox

import cn.com.cyvera.bot.plugin.OmniPluginPlatformFunction
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A sandbox project's plugin.json: the plugin it publishes, the permissions it asks for
 * (SandboxProjectPermission.supported), its database schema, frontend, toolkit and connectors.
 */
@Serializable
data class SandboxProjectManifest(
    val id: String,
    val name: String = id,
    val version: String = "1",
    val description: String = "",
    val permissions: List<String> = emptyList(),
    val database: SandboxPluginDatabaseSpec = SandboxPluginDatabaseSpec(),
    val frontend: SandboxPluginFrontend = SandboxPluginFrontend(),
    val toolkit: SandboxPluginToolkitSpec = SandboxPluginToolkitSpec(),
    val connectors: List<SandboxProjectConnector> = emptyList(),
) {
    companion object {
        const val FILE_NAME = "plugin.json"

        val ID = Regex("^[a-z][a-z0-9_-]*(\\.[a-z0-9_-]+)+$")

        val json = Json { OmniPluginPlatformFunction(16)(this) }
    }
}
