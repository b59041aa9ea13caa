package cn.com.cyvera.bot.plugin

import android.content.Context
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The agent's plugin discovery tool: it lists the plugins the host knows with their state, so the
 * model can tell the user which one to install or enable.
 */
class PluginDiscoveryToolHandler(
    private val context: Context,
    private val list: suspend () -> List<InstalledOmniPluginRecord>,
) : OmniPluginContribution.ToolHandler {
    override val toolNames: Set<String> = TOOL_NAMES

    override suspend fun execute(toolName: String, arguments: JsonObject): JsonObject {
        require(toolName in TOOL_NAMES) { "Unknown plugin discovery tool: $toolName" }
        val records = list()
        return buildJsonObject {
            putJsonArray("plugins") {
                for (record in records) {
                    add(buildJsonObject {
                        put("id", record.descriptor.id)
                        put("name", record.descriptor.name)
                        put("description", record.descriptor.description)
                        put("version", record.descriptor.version)
                        put("installed", record.installed)
                        put("enabled", record.enabled)
                    })
                }
            }
        }
    }

    companion object {
        const val TOOL_NAME = "plugin_list"

        val TOOL_NAMES: Set<String> = setOf(TOOL_NAME)

        fun definitions(): List<JsonObject> = listOf(
            buildJsonObject {
                put("type", "function")
                putJsonObject("function") {
                    put("name", TOOL_NAME)
                    put("description", "List the app's plugins with whether each is installed and enabled.")
                    putJsonObject("parameters") {
                        put("type", "object")
                        putJsonObject("properties") {}
                    }
                }
            }
        )
    }
}
