package cn.com.cyvera.bot.agent.runtime

import com.google.gson.JsonParser
import com.rk.settings.Preference
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

object NpmAgentVersions {
    /**
     * The setting (in the Settings preferences) that points the npm registry elsewhere than the
     * public one, e.g. at the stand-in: http://127.0.0.1:8794. Blank means the public registry.
     */
    const val REGISTRY_SETTING = "npm_registry_url"
    private const val PUBLIC_REGISTRY = "https://registry.npmjs.org"

    fun registryUrl(): String = Preference.getString(REGISTRY_SETTING, "").ifBlank { PUBLIC_REGISTRY }.trimEnd('/')

    /**
     * The 12-second call timeout bounds each whole request, connect and read included.
     */
    val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()
}

fun fetchLatestVersion(packageName: String): String {
    // The slash of a scoped package name is encoded as %2f so it stays one path segment.
    val request =
        Request.Builder()
            .url("${NpmAgentVersions.registryUrl()}/-/package/${packageName.replace("/", "%2f")}/dist-tags")
            .build()
    // Blocks the calling thread, for at most the client's call timeout.
    NpmAgentVersions.client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) error("npm registry HTTP ${response.code}")
        val body = response.body?.string().orEmpty()
        return JsonParser.parseString(body)
            .asJsonObject
            .get("latest")
            ?.asString
            // keep only versions that compareAgentVersions accepts
            ?.takeIf { compareAgentVersions(it, it) != null }
            ?: throw IllegalArgumentException("npm registry returned no valid release version")
    }
}
