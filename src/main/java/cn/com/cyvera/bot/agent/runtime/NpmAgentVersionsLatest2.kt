/*
 * Delegates the local-network endpoint check, reads a URL's whole body as UTF-8 text, and sets
 * text on an overlay's tagged child view.
 */
package cn.com.cyvera.bot.agent.runtime

import android.widget.TextView

import cn.com.cyvera.baselib.permission.isLocalNetworkEndpoint

import java.net.URL

import kotlin.text.Charsets

import cn.com.cyvera.uikit.loader.ManualRecordingControlOverlay


fun isLocalEndpoint(url: String) = isLocalNetworkEndpoint(url)

fun readUrlText(url: String): String {
    return URL(url).openStream().bufferedReader(Charsets.UTF_8).use { it.readText() }
}

fun updateOverlayText(text: String) {
    // Does nothing when overlayView is null or the tagged child isn't a TextView.
    val v = ManualRecordingControlOverlay.overlayView ?: return
    (ManualRecordingControlOverlay.findChildByTag(v) as? TextView)?.text = text
}
