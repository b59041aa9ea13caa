package cn.com.cyvera.bot.plugin

import android.content.Context

/**
 * The plugin providers the platform lists: each registration makes one provider, each source a list
 * of them (runtime bundles from the catalogs, sandbox plugins from the pool).
 */
object OmniPluginProviderRegistry {
    class Registration(val id: String, val factory: (Context) -> Any?)

    class Source(val id: String, val factory: (Context) -> Any?)

    val registrations: List<Registration> = listOf(
        Registration("agent-web", OmniPluginPlatformFunction(4)),
    )

    val sources: List<Source> = listOf(
        Source("runtime-bundles", OmniPluginPlatformFunction(5)),
        Source("sandbox-pool", OmniPluginPlatformFunction(6)),
    )

    fun providers(applicationContext: Context): List<OmniPluginProvider> {
        // Built-in providers come first, then the providers from each source in registry
        // order. The concatenation does not remove duplicates.
        val builtinProviders = registrations.map { registration ->
            registration.factory.invoke(applicationContext) as OmniPluginProvider
        }
        val sourceProviders = ArrayList<OmniPluginProvider>()
        for (source in sources) {
            // A source that gives null (a runtime bundle of an unknown adapter) adds nothing.
            @Suppress("UNCHECKED_CAST")
            sourceProviders.addAll(source.factory.invoke(applicationContext) as Iterable<OmniPluginProvider>? ?: emptyList())
        }
        return builtinProviders + sourceProviders
    }
}
