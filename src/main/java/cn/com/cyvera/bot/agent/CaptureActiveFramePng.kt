/*
 * Draws a tab's WebView into a bitmap at the size returned by layoutWebView and encodes it as PNG
 * bytes.
 */
package cn.com.cyvera.bot.agent

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import java.io.ByteArrayOutputStream

/**
 * 捕获一帧页面 PNG，所有字节从 WebView 内部直接渲染。
 */
suspend fun captureActiveFramePng(
    engine: BrowserUseEngine,
    tab: BrowserUseEngine.BrowserTab,
    vpWidth: Int,
    vpHeight: Int
): ByteArray {
    val webView = tab.webView
    val (width, height) = BrowserUseEngine.layoutWebView(webView, vpWidth, vpHeight)
    // 未挂到窗口时改用软件层绘制
    if (webView.windowToken == null) {
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // White fill first, so transparent page areas come out white in the PNG.
    canvas.drawColor(Color.WHITE)
    webView.draw(canvas)
    // The bitmap is recycled only after the bytes are taken; quality 100 has no effect for
    // lossless PNG.
    return ByteArrayOutputStream().use { stream ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        stream.toByteArray()
    }.also { bitmap.recycle() }
}
