/*
 * Each public suspend call takes the mutex and starts with reconcile. Reconcile reads the current
 * providers from OmniPluginProviderRegistry and installs the plugins that are required or due a
 * default. It then rewrites platform.json and starts or closes plugins so the active map matches
 * the installed, enabled set. install and update then call the provider, rewrite that plugin's
 * stored entry and restart it. openSession merges the tools of every active plugin,
 * openActionSession exposes one plugin's actions, and the active map and the state file change
 * only while the mutex is held.
 */
package cn.com.cyvera.bot.plugin

import android.content.Context
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.agent.runtime.CodexRemoteBridgeConfigStore
import io.ktor.server.engine.ShutdownHookLambda
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Installs, updates and lists the plugins of the registered providers, keeps their state in
 * omni_plugins/platform.json and keeps the enabled ones active. Required plugins, plugins installed
 * by default and the default-enabled ones are installed the first time they are listed; a
 * default-enabled plugin is enabled once, so a later choice of the user stands.
 */
class OmniPluginPlatform(
    private val contextProvider: () -> Context,
    private val codexRemoteBridgeConfigStore: CodexRemoteBridgeConfigStore,
    private val coreToolNames: Set<String>,
    val defaultEnabledPluginIds: Set<String>,
) {
    /**
     * A started plugin paired with the contribution it returned when activated; sessions reuse
     * this contribution rather than asking the plugin again.
     */
    data class ActivePlugin(
        val plugin: OmniPlugin,
        val contribution: OmniPluginContribution,
    )

    /**
     * The shape of platform.json; the empty defaults let a file that lacks either key decode, and
     * resolvedDefaults gains an id once its default-enabled install has gone through.
     */
    @Serializable
    private data class StoredPlatform(
        val plugins: List<OmniPluginStoredState> = emptyList(),
        val resolvedDefaults: Set<String> = emptySet(),
    )

    private val mutex = Mutex()
    /**
     * Keeps insertion order, the order openSession walks, so when two plugins define the same tool
     * name the one activated earlier keeps it.
     */
    private val active = LinkedHashMap<String, ActivePlugin>()
    /**
     * Case 20 turns on ignoreUnknownKeys and prettyPrint, so keys StoredPlatform lacks are skipped
     * on read and the file is written indented.
     */
    private val json = Json { OmniPluginPlatformFunction(20)(this) }

    private val stateFile: File get() = File(contextProvider().filesDir, "omni_plugins/platform.json")

    suspend fun list(): List<InstalledOmniPluginRecord> = mutex.withLock {
        val (providers, stored) = reconcile()
        // Keyed by pluginId (case 2); stored entries whose provider is no longer registered are
        // not listed, and for a repeated id the last entry wins.
        val states = stored.plugins.associateBy { OmniPluginPlatformFunction(2)(it) as String }
        providers.map { provider ->
            val state = states[provider.descriptor.id]
            // A provider with no stored entry shows as not installed, not enabled, with a null
            // version.
            InstalledOmniPluginRecord(provider.descriptor, state?.installed == true, state?.enabled == true, state?.version)
        }
    }

    suspend fun install(pluginId: String): OmniPluginMutationResult = mutex.withLock {
        val (providers, stored) = reconcile()
        val provider = providers.find(pluginId)
        val previous = stored.plugins.firstOrNull { it.pluginId == pluginId }
        // The running instance is closed first; if install throws, nothing is saved and the plugin
        // stays inactive until the next reconcile, which restarts it only if its stored entry is
        // enabled.
        deactivate(pluginId)
        provider.install()
        // Installing always enables, even a plugin that was disabled.
        val state = OmniPluginStoredState(pluginId, installed = true, enabled = true, version = provider.descriptor.version)
        // The old entry is removed and the new one appended, so the plugin moves to the end of the
        // stored list.
        save(stored.copy(plugins = stored.plugins.filter { it.pluginId != pluginId } + state))
        activate(provider)
        OmniPluginMutationResult(pluginId, state.installed, state.enabled, state.version, previous?.version)
    }

    suspend fun update(pluginId: String): OmniPluginMutationResult = mutex.withLock {
        val (providers, stored) = reconcile()
        val provider = providers.find(pluginId)
        // Unlike install, update needs an existing installed entry and throws
        // IllegalStateException otherwise.
        val previous = stored.plugins.firstOrNull { it.pluginId == pluginId && it.installed }
            ?: throw IllegalStateException("Plugin is not installed: $pluginId")
        deactivate(pluginId)
        provider.update()
        // Only the version changes and the enabled flag is kept, so a disabled plugin is updated
        // but not restarted.
        val state = previous.copy(version = provider.descriptor.version)
        save(stored.copy(plugins = stored.plugins.map { if (it.pluginId == pluginId) state else it }))
        if (state.enabled) activate(provider)
        OmniPluginMutationResult(pluginId, state.installed, state.enabled, state.version, previous.version)
    }

    /** The tool definitions of the active plugins, without the names the core tools use. */
    suspend fun listToolDefinitions(): List<JsonObject> = openSession().toolDefinitions

    suspend fun openSession(): OmniPluginSession = mutex.withLock {
        reconcile()
        // Seeding with the core tool names keeps any plugin tool from taking one of them.
        val names = HashSet(coreToolNames)
        val definitions = ArrayList<JsonObject>()
        for ((pluginId, plugin) in active) {
            for (definition in plugin.contribution.toolDefinitions) {
                // Reads definition.function.name: {"function":{"name":"search"}} gives "search",
                // while a missing object, a missing name or JSON null gives null.
                val name = (definition["function"] as? JsonObject)?.get("name")?.jsonPrimitive?.contentOrNull
                // add returns false for a name already seen, so if two active plugins both define
                // "search", the later definition is logged and dropped.
                if (name == null || !names.add(name)) {
                    OmniLog.w(TAG, "Plugin $pluginId tool ${name ?: "<unnamed>"} is left out: its name is taken")
                } else {
                    definitions += definition
                }
            }
        }
        // Handlers are every handler of every active plugin, not filtered by the dropped
        // definitions.
        OmniPluginSession(
            definitions,
            active.values.flatMap { it.contribution.toolHandlers },
            emptyList(),
            emptyList(),
        )
    }

    /** The actions of one enabled plugin; none when it is not active. */
    suspend fun openActionSession(pluginId: String): OmniPluginSession = mutex.withLock {
        reconcile()
        // An unknown or inactive id gets an empty contribution, giving an empty session instead of
        // an error.
        val contribution = active[pluginId]?.contribution ?: OmniPluginContribution()
        OmniPluginSession(
            emptyList(),
            emptyList(),
            contribution.actionDefinitions.map { it.copy(ownerPluginId = pluginId) },
            contribution.actionHandlers,
        )
    }

    /**
     * Applies the defaults to the providers' current list, saves the state when that changed it,
     * and activates the enabled plugins (closing the others).
     */
    private suspend fun reconcile(): Pair<List<OmniPluginProvider>, StoredPlatform> {
        val providers = OmniPluginProviderRegistry.providers(contextProvider())
        var stored = load()
        // A separate ordered copy collects the ids resolved in this pass and replaces the stored
        // set at the end.
        val resolved = LinkedHashSet(stored.resolvedDefaults)
        for (provider in providers) {
            val id = provider.descriptor.id
            val state = stored.plugins.firstOrNull { it.pluginId == id }
            // Only an exact true counts; null or any other result means not default-enabled.
            val defaultEnabled = ShutdownHookLambda(15, this, resolved)(id) == true
            // Wanted when the descriptor is required (case 0), when it is installByDefault (case
            // 3) and was never stored, or when default-enabled.
            val wanted = OmniPluginPlatformFunction(0)(provider) == true ||
                (state == null && OmniPluginPlatformFunction(3)(provider) == true) ||
                defaultEnabled
            // An installed plugin is left alone unless default-enabled. For example, a required
            // plugin that was disabled stays disabled, while one with no entry or installed =
            // false is installed and enabled.
            if (!wanted || (state?.installed == true && !defaultEnabled)) continue
            try {
                if (state?.installed != true) provider.install()
                // Keeps any stored version, falling back to the descriptor's, and forces enabled
                // to true.
                val next = (state ?: OmniPluginStoredState(id)).copy(installed = true, enabled = true, version = state?.version ?: provider.descriptor.version)
                stored = stored.copy(plugins = stored.plugins.filter { it.pluginId != id } + next)
                if (defaultEnabled) resolved += id
            } catch (e: Exception) {
                OmniLog.e(TAG, "Plugin $id was not installed: ${e.message}", e)
            }
        }
        stored = stored.copy(resolvedDefaults = resolved)
        // Written on every pass, whether or not anything changed.
        save(stored)
        val enabled = stored.plugins.filter { it.installed && it.enabled }.map { it.pluginId }.toSet()
        // The ids are copied into a list before closing, because removing from active while
        // iterating its keys would fail; disabled, uninstalled and unregistered plugins are
        // closed.
        for (id in active.keys.filter { it !in enabled || providers.none { p -> p.descriptor.id == it } }) deactivate(id)
        for (provider in providers) {
            // A plugin whose activation failed is absent from active, so each reconcile retries
            // it.
            if (provider.descriptor.id in enabled && provider.descriptor.id !in active) activate(provider)
        }
        return providers to stored
    }

    internal fun isDefaultPending(pluginId: String, resolved: Set<String>): Boolean =
        pluginId in defaultEnabledPluginIds && pluginId !in resolved

    private fun activate(provider: OmniPluginProvider) {
        // A failure in create or contribute is logged and leaves the plugin out of active.
        runCatching {
            val plugin = provider.create()
            active[provider.descriptor.id] = ActivePlugin(plugin, plugin.contribute())
        }.onFailure { OmniLog.e(TAG, "Plugin ${provider.descriptor.id} failed to start: ${it.message}", it) }
    }

    private suspend fun deactivate(pluginId: String) {
        // Errors from close are swallowed, and the entry is removed either way.
        active.remove(pluginId)?.let { runCatching { it.plugin.close() } }
    }

    private fun List<OmniPluginProvider>.find(pluginId: String): OmniPluginProvider =
        firstOrNull { it.descriptor.id == pluginId } ?: throw IllegalArgumentException("Unknown plugin: $pluginId")

    /**
     * A missing file gives an empty state; only SerializationException is handled, so I/O errors
     * reach the caller.
     */
    private fun load(): StoredPlatform = stateFile.let { file ->
        if (!file.exists()) StoredPlatform()
        else try {
            json.decodeFromString(StoredPlatform.serializer(), file.readText())
        } catch (e: SerializationException) {
            // A corrupt file is set aside rather than overwritten, and the plugins start again from their defaults.
            OmniLog.e(TAG, "Plugin state is corrupt, kept as ${file.name}.corrupt: ${e.message}", e)
            file.renameTo(File(file.path + ".corrupt"))
            StoredPlatform()
        }
    }

    private fun save(stored: StoredPlatform) {
        val file = stateFile
        // Creates omni_plugins on the first save; writeText then replaces the whole file.
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(StoredPlatform.serializer(), stored))
    }

    private companion object {
        const val TAG = "OmniPluginPlatform"
    }
}
