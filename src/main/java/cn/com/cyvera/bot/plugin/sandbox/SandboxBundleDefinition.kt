package cn.com.cyvera.bot.plugin.sandbox

import cn.com.cyvera.bot.plugin.OmniPluginPlatformFunction
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A sandbox bundle's bundle.json (or a sandbox project's toolkit.json): its tools and its database schema. */
@Serializable
data class SandboxBundleDefinition(
    val schemaVersion: Int = 0,
    val tools: List<SandboxBundleTool> = emptyList(),
    val database: SandboxPluginDatabaseSpec? = null,
) {
    companion object {
        val json = Json { OmniPluginPlatformFunction(15)(this) }
    }
}
