package cn.com.cyvera.bot.agent.runtime

import android.widget.TextView

import com.google.android.gms.internal.mlkit_vision_barcode.zzhc
import com.google.gson.JsonParser

import java.net.URL

import kotlin.text.Charsets

import cn.com.cyvera.uikit.loader.ManualRecordingControlOverlay

import okhttp3.Request

fun fetchLatestVersion(packageName: String): String {
    // The slash of a scoped package name is encoded as %2f so it stays one path segment.
    val request =
        Request.Builder()
            .url("https://registry.npmjs.org/-/package/${packageName.replace("/", "%2f")}/dist-tags")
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

fun isLocalEndpoint(url: String) = zzhc.`isLocalNetworkEndpoint$default`(url)

fun readUrlText(url: String): String {
    // Decodes as UTF-8 whatever charset the server declares.
    return URL(url).openStream().bufferedReader(Charsets.UTF_8).use { it.readText() }
}

fun updateOverlayText(text: String) {
    // Does nothing when no overlay exists or the tagged child is not a TextView.
    val v = ManualRecordingControlOverlay.overlayView ?: return
    (ManualRecordingControlOverlay.findChildByTag(v) as? TextView)?.text = text
}
