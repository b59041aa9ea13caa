package cn.com.cyvera.bot.ui.channel

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors

/**
 * The PDF preview channel ("cn.com.cyvera.bot/pdf_preview"): renders pages of a local PDF file with
 * Android's PdfRenderer. An opened document stays open (its RendererHolder) until closePdf, so paging
 * through it does not reopen it; rendering runs on one background thread, as PdfRenderer allows one
 * page at a time.
 */
class PdfPreviewChannel : MethodChannel.MethodCallHandler {
    private val renderers = HashMap<String, RendererHolder>()
    private val worker = Executors.newSingleThreadExecutor()

    fun setChannel(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val wrapper = MethodResultWrapper(result)
        val path = call.argument<String>("path").orEmpty()
        when (call.method) {
            "getPdfPageCount" -> run(wrapper) { mapOf("pageCount" to open(path).renderer.pageCount) }
            "renderPdfPage" -> run(wrapper) {
                render(path, call.argument<Number>("pageIndex")?.toInt() ?: 0, call.argument<Number>("width")?.toInt())
            }
            "closePdf" -> run(wrapper) { synchronized(renderers) { renderers.remove(path) }?.close(); null }
            else -> wrapper.notImplemented()
        }
    }

    private fun run(wrapper: MethodResultWrapper, task: () -> Any?) {
        worker.execute {
            try {
                wrapper.success(task())
            } catch (e: Exception) {
                wrapper.error(null, "PDF_PREVIEW_FAILED", e.message ?: e.javaClass.simpleName)
            }
        }
    }

    private fun open(path: String): RendererHolder = synchronized(renderers) {
        renderers[path] ?: run {
            val file = File(path)
            require(file.isFile) { "PDF file not found: $path" }
            val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            val renderer = try {
                PdfRenderer(descriptor)
            } catch (e: Exception) {
                descriptor.close()
                throw e
            }
            RendererHolder(descriptor, renderer).also { renderers[path] = it }
        }
    }

    /** One page as a PNG on white, `width` pixels wide (default: twice its size in points). */
    private fun render(path: String, pageIndex: Int, width: Int?): Map<String, Any?> {
        val renderer = open(path).renderer
        require(pageIndex in 0 until renderer.pageCount) { "page $pageIndex is not in 0..${renderer.pageCount - 1}" }
        return renderer.openPage(pageIndex).use { page ->
            val pixelWidth = (width ?: page.width * 2).coerceIn(1, MAX_WIDTH)
            val pixelHeight = (pixelWidth.toLong() * page.height / page.width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            bitmap.recycle()
            mapOf(
                "pageIndex" to pageIndex, "pageCount" to renderer.pageCount, "width" to pixelWidth, "height" to pixelHeight,
                "pageWidth" to page.width, "pageHeight" to page.height, "image" to png,
            )
        }
    }

    class RendererHolder(
        @JvmField val descriptor: ParcelFileDescriptor,
        @JvmField val renderer: PdfRenderer,
    ) : AutoCloseable {
        /**
         * The renderer is closed before the descriptor it reads from. Each close is guarded on its own,
         * so a failure in the first still lets the second run.
         */
        override fun close() {
            try {
                this.renderer.close()
            } catch (ignored: Throwable) {
            }

            try {
                this.descriptor.close()
            } catch (ignored: Throwable) {
            }
        }
    }

    companion object {
        const val CHANNEL = "cn.com.cyvera.bot/pdf_preview"
        private const val MAX_WIDTH = 4096
    }
}
