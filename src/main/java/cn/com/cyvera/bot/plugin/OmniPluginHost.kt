/*
 * Exposes app-wide plugin operations: installing, updating and listing plugins, gathering tool
 * definitions, opening tool sessions and running single plugin actions. Each call is delegated to
 * one OmniPluginPlatform built once per host. Install and update force a refresh of the official
 * remote catalog first, while listing refreshes without forcing. The discovery tool handler is
 * placed ahead of platform tools in definitions and sessions, and callers share one host through
 * the companion's lazily created singleton.
 */
package cn.com.cyvera.bot.plugin

import android.content.Context

import cn.com.cyvera.baselib.i18n.PromptLocale
import cn.com.cyvera.baselib.privileged.PrivilegedBackend
import cn.com.cyvera.baselib.privileged.PrivilegedProvider
import cn.com.cyvera.bot.agent.AgentToolDefinitions
import cn.com.cyvera.bot.agent.runtime.CodexRemoteBridgeConfigStore
import cn.com.cyvera.bot.plugin.official.OfficialOmniPluginProviders

import com.rk.terminal.runtime.TerminalDistribution

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class OmniPluginHost(context: Context) {
    val applicationContext: Context = context.applicationContext

    /**
     * The platform receives a supplier of the application context, a config store, the reserved
     * core tool names and a set holding one plugin id.
     */
    val platform: OmniPluginPlatform =
        OmniPluginPlatform(
            { applicationContext },
            CodexRemoteBridgeConfigStore(applicationContext, 2),
            coreToolNames(),
            setOf("com.cyvera.omni-vlm-lite"),
        )

    suspend fun install(pluginId: String): OmniPluginMutationResult {
        // Passing true forces a catalog refresh so install resolves against current data; list
        // passes false instead.
        OfficialOmniPluginProviders.remoteCatalog.refresh(applicationContext.applicationContext, "main", true)
        return platform.install(pluginId)
    }

    suspend fun update(pluginId: String): OmniPluginMutationResult {
        OfficialOmniPluginProviders.remoteCatalog.refresh(applicationContext.applicationContext, "main", true)
        return platform.update(pluginId)
    }

    suspend fun list(): List<InstalledOmniPluginRecord> {
        OfficialOmniPluginProviders.remoteCatalog.refresh(applicationContext.applicationContext, "main", false)
        return platform.list()
    }

    suspend fun listToolDefinitions(): List<JsonObject> {
        // Discovery definitions come first, ahead of every platform tool definition.
        return PluginDiscoveryToolHandler.definitions() + platform.listToolDefinitions()
    }

    suspend fun openSession(): OmniPluginSession {
        val session = platform.openSession()
        // The discovery handler lists plugins through this host.
        val handler = PluginDiscoveryToolHandler(applicationContext, ::list)
        // The returned session carries the discovery tools plus the platform's tools, but no
        // action definitions or handlers; actions run only through invokeAction.
        return OmniPluginSession(
            PluginDiscoveryToolHandler.definitions() + session.toolDefinitions,
            listOf(handler) + session.toolHandlers,
            emptyList(),
            emptyList(),
        )
    }

    suspend fun invokeAction(pluginId: String, actionId: String, arguments: JsonObject): JsonObject {
        val session = platform.openActionSession(pluginId)
        try {
            // singleOrNull yields null both when no action matches and when several do, so either
            // case throws IllegalArgumentException.
            val definition = session.actionDefinitions.singleOrNull {
                it.ownerPluginId == pluginId && it.id == actionId
            } ?: throw IllegalArgumentException("Unknown enabled plugin action: $pluginId/$actionId")
            val id = definition.id
            // If no handler, or more than one, lists this id, error throws IllegalStateException.
            val handler = session.actionHandlers.singleOrNull { it.actionIds.contains(id) }
                ?: error("Plugin action has no handler: $pluginId/$actionId")
            return handler.execute(id, arguments)
        } finally {
            session.closeSuspending()
        }
    }

    companion object {
        @Volatile
        private var instance: OmniPluginHost? = null

        /**
         * Double-checked locking with the volatile field lets only the first caller's context
         * build the host; later contexts are ignored.
         */
        fun from(context: Context): OmniPluginHost {
            return instance ?: synchronized(this) {
                instance ?: OmniPluginHost(context).also {
                    instance = it
                }
            }
        }

        /**
         * Builds the core tool schemas in English with privileged backend and provider set to
         * NONE; coreToolNames reads only their names from them.
         */
        private fun AgentToolDefinitions.englishSchemaTools(): List<JsonObject> {
            val locale = PromptLocale.EN_US
            return buildList {
                addAll(staticTools(locale, TerminalDistribution.alpine))
                addAll(memoryTools(locale))
                addAll(subagentTools(locale))
                add(androidPrivilegedActionTool(
                    emptyList(),
                    PrivilegedBackend.NONE,
                    locale,
                    PrivilegedProvider.NONE,
                ))
                add(androidPrivilegedSessionStartTool(locale, PrivilegedBackend.NONE, PrivilegedProvider.NONE))
                add(androidPrivilegedSessionExecTool(locale, PrivilegedBackend.NONE, PrivilegedProvider.NONE))
                add(androidPrivilegedSessionReadTool(locale, PrivilegedBackend.NONE, PrivilegedProvider.NONE))
                add(androidPrivilegedSessionStopTool(locale, PrivilegedBackend.NONE, PrivilegedProvider.NONE))
            }
        }

        /**
         * A tool shaped like {"function":{"name":"x"}} contributes "x", and tools without that
         * path are skipped; the discovery tool names are then added.
         */
        private fun coreToolNames(): Set<String> {
            val coreTools = AgentToolDefinitions.englishSchemaTools()
            return coreTools
                .mapNotNull { tool ->
                    (tool["function"] as? JsonObject)
                        ?.get("name")
                        ?.jsonPrimitive
                        ?.contentOrNull
                }
                .toSet() + PluginDiscoveryToolHandler.TOOL_NAMES
        }
    }
}
