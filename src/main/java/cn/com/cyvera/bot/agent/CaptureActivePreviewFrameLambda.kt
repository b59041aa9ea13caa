/*
 * Lays out the tab's WebView at the requested viewport size, draws it onto a white bitmap, encodes
 * that as a data URL and returns it with the tab's current state. The CoroutineScope argument is
 * not used.
 */
package cn.com.cyvera.bot.agent

import android.graphics.Bitmap
import android.graphics.Canvas
import kotlinx.coroutines.CoroutineScope

/**
 * Renders the active tab's WebView into a bitmap and returns it as a data URL
 * together with the tab's current state.
 */
class CaptureActivePreviewFrameLambda(
    private val engine: BrowserUseEngine,
    private val tab: BrowserUseEngine.BrowserTab,
    private val vpWidth: Int,
    private val vpHeight: Int,
    private val maxWidth: Int,
    private val quality: Int,
) : suspend (CoroutineScope) -> Map<String, Any?> {

    override suspend fun invoke(scope: CoroutineScope): Map<String, Any?> {
        val webView = tab.webView
        // The returned width and height size the bitmap and are reported as imageWidth and
        // imageHeight.
        val size: Pair<Int, Int> =
            BrowserUseEngine.Companion.layoutWebView(webView, vpWidth, vpHeight)
        val captureWidth: Int = size.first
        val captureHeight: Int = size.second
        // A detached WebView only draws into a canvas with a software layer
        if (webView.windowToken == null) {
            webView.setLayerType(1, null)
        }

        val bitmap =
            Bitmap.createBitmap(captureWidth, captureHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // -1 is opaque white, so transparent page areas come out white rather than clear.
        canvas.drawColor(-1)
        webView.draw(canvas)
        val imageDataUrl = BrowserUseEngine.Companion.bitmapToDataUrl(
            bitmap,
            this.maxWidth,
            this.quality
        )
        // The bitmap is freed only after encoding and must not be used after this.
        bitmap.recycle()

        // linkedMapOf keeps the key order. A null URL or title is reported as an empty string.
        return linkedMapOf<String, Any?>(
            "available" to true,
            "workspaceId" to engine.currentWorkspace.id,
            "activeTabId" to tab.tabId,
            "currentUrl" to (tab.currentUrl ?: ""),
            "title" to (tab.title ?: ""),
            "isLoading" to tab.isLoading,
            "imageDataUrl" to imageDataUrl,
            "imageWidth" to captureWidth,
            "imageHeight" to captureHeight
        )
    }
}
