package cn.com.cyvera.bot.ui.channel

import cn.com.cyvera.bot.start.DartSide
import java.awt.Color
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PdfPreviewChannelTest {
    private val dart = DartSide()

    @Test
    fun rendersTheFirstPageAsAPng() {
        // A 200 x 100 pt page with a red box in its middle half.
        val file = File(dart.activity.cacheDir, "page.pdf")
        PDDocument().use { document ->
            val page = PDPage(PDRectangle(200f, 100f)).also(document::addPage)
            PDPageContentStream(document, page).use { it.setNonStrokingColor(Color.RED); it.addRect(50f, 25f, 100f, 50f); it.fill() }
            document.save(file)
        }
        val page = dart.call(PdfPreviewChannel.CHANNEL, "renderPdfPage", hashMapOf("path" to file.path, "pageIndex" to 0, "width" to 400)).result as Map<*, *>
        assertEquals(listOf(1, 400, 200), listOf(page["pageCount"], page["width"], page["height"]))
        val image = ImageIO.read(ByteArrayInputStream(page["image"] as ByteArray))
        assertEquals(listOf(400, 200), listOf(image.width, image.height))
        assertEquals(Color.RED.rgb, image.getRGB(200, 100))
        assertEquals(Color.WHITE.rgb, image.getRGB(20, 20))

        assertEquals("PDF_PREVIEW_FAILED", dart.call(PdfPreviewChannel.CHANNEL, "renderPdfPage", hashMapOf("path" to file.path, "pageIndex" to 1)).code)
    }
}
