/*
 * Renders a browser tab's WebView to a JPEG file, and optionally to a data URL, reporting the
 * rendered size back through `Ref` holders.
 */
package cn.com.cyvera.bot.agent

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref

/**
 * The caller reads its outputs from the `Ref` holders: the width and height come from the pair
 * `layoutWebView` returns, and `imageDataUrl` is set only when `request.readImage` is true.
 */
internal suspend fun captureScreenshot(
    tab: BrowserUseEngine.BrowserTab,
    vpWidth: Int,
    vpHeight: Int,
    captureWidth: Ref.IntRef,
    captureHeight: Ref.IntRef,
    screenshotFile: File,
    request: BrowserUseRequest,
    imageDataUrl: Ref.ObjectRef<String?>
) {
    val webView = tab.webView
    BrowserUseEngine.layoutWebView(webView, vpWidth, vpHeight).let { size ->
        captureWidth.element = size.first
        captureHeight.element = size.second
    }
    // A detached WebView has no hardware surface, so draw it in software.
    if (webView.windowToken == null) {
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }
    val bitmap = Bitmap.createBitmap(
        captureWidth.element,
        captureHeight.element,
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    // The white fill comes first so that transparent page areas come out white, since JPEG stores
    // no alpha.
    canvas.drawColor(Color.WHITE)
    webView.draw(canvas)
    FileOutputStream(screenshotFile).use { out ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
    }
    if (request.readImage) {
        imageDataUrl.element = BrowserUseEngine.bitmapToDataUrl(bitmap, 1280, 75)
    }
    // The bitmap is recycled only after both the file and the data URL have been produced from it.
    bitmap.recycle()
}
