package cn.com.cyvera.bot.plugin.runtime

import android.content.Context
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.plugin.OmniPluginPlatformFunction
import kotlinx.serialization.json.Json

/**
 * The runtime bundle catalog of a channel: the one packaged with the app
 * (assets/plugins/catalog-<channel>.json) merged with the remote one, whose entries replace the
 * packaged entries of the same id. Only entries naming an adapter and a runtime are bundles.
 */
object RemoteRuntimeBundleCatalogStore {
    const val SCHEMA_VERSION = 1

    data class Catalog(val bundles: List<RuntimeBundleDefinition>)

    private val json = Json { OmniPluginPlatformFunction(12)(this) }

    fun parse(text: String): RuntimeBundleCatalogWire =
        json.decodeFromString(RuntimeBundleCatalogWire.serializer(), text).also {
            require(it.schemaVersion == SCHEMA_VERSION) { "Unsupported runtime bundle catalog schema: ${it.schemaVersion}" }
        }

    fun mergeLocal(context: Context, channel: String, remoteJson: String?): Catalog {
        val local = context.assets.open("plugins/catalog-$channel.json").bufferedReader().use { parse(it.readText()) }
        val remote = remoteJson?.let { text ->
            runCatching { parse(text) }.onFailure { OmniLog.w("RuntimeBundleCatalog", "Remote catalog ignored: ${it.message}") }.getOrNull()
        }
        val merged = LinkedHashMap<String, RuntimeBundleDefinition>()
        for (descriptor in local.plugins + remote?.plugins.orEmpty()) {
            val adapterId = descriptor.adapterId ?: continue
            val runtimeSkill = descriptor.runtimeSkill ?: continue
            merged[descriptor.id] = RuntimeBundleDefinition(descriptor, adapterId, runtimeSkill)
        }
        return Catalog(merged.values.toList())
    }
}
