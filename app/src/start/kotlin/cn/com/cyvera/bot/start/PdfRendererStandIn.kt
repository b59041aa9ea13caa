/*
 * Stand-in for the device's PDF renderer (android.graphics.pdf.PdfRenderer, whose engine is native
 * code that does not run under Robolectric): Robolectric shadows that open the document and render its
 * pages with Apache PDFBox. Registered in src/test/resources/robolectric.properties.
 */
package cn.com.cyvera.bot.start

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class PdfRendererStandIn {
    lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The descriptor stays the caller's to close, so the stream over it is not closed here.
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readAllBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter(PdfRenderer::class.java, renderer),
            ClassParameter(Int::class.javaPrimitiveType, index),
        )
    }

    @RealObject
    lateinit var renderer: PdfRenderer

    @Implementation
    protected fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class PdfRendererPageStandIn {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<PdfRendererStandIn>(renderer).document
        this.index = index
    }

    /** The page's size in points (1/72 inch), as the device reports it. */
    @Implementation
    protected fun getWidth(): Int = document.getPage(index).mediaBox.width.toInt()

    @Implementation
    protected fun getHeight(): Int = document.getPage(index).mediaBox.height.toInt()

    @Implementation
    protected fun getIndex(): Int = index

    /** Draws the page scaled to the bitmap (or to destClip); a transform is not supported. */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val target = destClip ?: Rect(0, 0, destination.width, destination.height)
        val page = PDFRenderer(document).renderImage(index, target.width().toFloat() / getWidth(), ImageType.ARGB)
        val scaled = BufferedImage(target.width(), target.height(), BufferedImage.TYPE_INT_ARGB)
        scaled.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(page, 0, 0, target.width(), target.height(), null)
            dispose()
        }
        val pixels = scaled.getRGB(0, 0, target.width(), target.height(), null, 0, target.width())
        // PDF pages paint over what the bitmap holds; transparent pixels keep the bitmap's own.
        val existing = IntArray(pixels.size)
        destination.getPixels(existing, 0, target.width(), target.left, target.top, target.width(), target.height())
        for (i in pixels.indices) if (pixels[i] ushr 24 == 0) pixels[i] = existing[i]
        destination.setPixels(pixels, 0, target.width(), target.left, target.top, target.width(), target.height())
    }

    @Implementation
    protected fun close() = Unit
}
