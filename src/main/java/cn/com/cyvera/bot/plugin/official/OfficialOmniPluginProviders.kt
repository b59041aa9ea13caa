package cn.com.cyvera.bot.plugin.official

import android.content.Context
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.plugin.runtime.RemoteRuntimeBundleCatalogStore
import cn.com.cyvera.bot.plugin.runtime.RuntimeBundleAdapterRegistry
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The official plugins: the runtime bundle adapters (OmniFlow's Python runtime, packaged sandbox
 * bundles) and the remote runtime bundle catalog.
 */
object OfficialOmniPluginProviders {
    const val OMNI_VLM_LITE = "com.cyvera.omni-vlm-lite"

    /**
     * The setting (catalog_url in the omni_plugins preferences) with the remote catalog's base
     * address; the catalog of a channel is <address>/catalog-<channel>.json. Without it only the
     * packaged catalog is used.
     */
    const val SETTINGS = "omni_plugins"
    const val CATALOG_URL_SETTING = "catalog_url"

    val remoteCatalog = RemoteCatalog()

    init {
        RuntimeBundleAdapterRegistry.register("omniflow-python") { context, definition -> OmniVlmLiteProvider(context, definition, 0) }
        RuntimeBundleAdapterRegistry.register("sandbox-bundle") { context, definition -> OmniVlmLiteProvider(context, definition, 1) }
    }

    /** The remote catalog, cached in omni_plugins/remote-catalog.json; refreshed at most every 6 hours unless forced. */
    class RemoteCatalog {
        @Volatile
        var cachedJson: String? = null
            private set

        @Volatile
        private var fetchedAtMs = 0L

        private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()

        private fun cacheFile(context: Context) = File(context.filesDir, "omni_plugins/remote-catalog.json")

        fun loadCache(context: Context) {
            cachedJson = cacheFile(context).takeIf { it.isFile }?.readText()
        }

        /** A failed refresh is logged and the cached catalog stays. */
        suspend fun refresh(context: Context, channel: String, force: Boolean) = withContext(Dispatchers.IO) {
            val base = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString(CATALOG_URL_SETTING, null)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return@withContext
            if (!force && System.currentTimeMillis() - fetchedAtMs < REFRESH_INTERVAL_MS) return@withContext
            runCatching {
                val request = Request.Builder().url("$base/catalog-$channel.json").build()
                val text = client.newCall(request).execute().use { response ->
                    check(response.isSuccessful) { "HTTP ${response.code}" }
                    response.body.string()
                }
                RemoteRuntimeBundleCatalogStore.parse(text)
                cacheFile(context).apply { parentFile?.mkdirs() }.writeText(text)
                cachedJson = text
                fetchedAtMs = System.currentTimeMillis()
            }.onFailure { OmniLog.w("OfficialOmniPlugins", "Remote plugin catalog not refreshed: ${it.message}") }
        }
    }

    private const val REFRESH_INTERVAL_MS = 6 * 60 * 60 * 1000L
}
