package cn.com.cyvera.bot.resource

import cn.com.cyvera.bot.manager.AssistsCoreManager
import cn.com.cyvera.bot.start.DartSide
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfficePreviewChannelTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val dart = DartSide()

    private fun document(name: String, vararg parts: Pair<String, String>): String {
        val file = File(folder.root, name)
        ZipOutputStream(file.outputStream()).use { zip ->
            for ((path, text) in parts) {
                zip.putNextEntry(ZipEntry(path))
                zip.write(text.toByteArray())
            }
        }
        return file.path
    }

    private fun preview(path: String) = dart.call(AssistsCoreManager.CHANNEL, "readOfficePreview", hashMapOf("path" to path))

    private fun sections(path: String) = ((preview(path).result as Map<*, *>)["sections"] as List<*>).map { it as Map<*, *> }

    @Test
    fun wordSlidesAndWorkbookArePreviewedAndAMissingMainPartIsAnError() {
        val word = document("a.docx", "word/document.xml" to "<w:document><w:body><w:p><w:r><w:t>Hello</w:t></w:r><w:r><w:t> world</w:t></w:r></w:p></w:body></w:document>")
        assertEquals(listOf("Hello world"), sections(word).single()["lines"])

        val slides = document(
            "b.pptx",
            "ppt/slides/slide2.xml" to "<p:sld><a:p><a:r><a:t>Second</a:t></a:r></a:p></p:sld>",
            "ppt/slides/slide1.xml" to "<p:sld><a:p><a:r><a:t>First</a:t></a:r></a:p></p:sld>",
        )
        assertEquals(listOf(listOf("First"), listOf("Second")), sections(slides).map { it["lines"] })

        val workbook = document(
            "c.xlsx",
            "xl/workbook.xml" to "<workbook><sheets><sheet name=\"Budget\" r:id=\"rId1\"/></sheets></workbook>",
            "xl/_rels/workbook.xml.rels" to "<Relationships><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/></Relationships>",
            "xl/sharedStrings.xml" to "<sst><si><t>Rent</t></si></sst>",
            "xl/worksheets/sheet1.xml" to "<worksheet><sheetData><row><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"C1\"><v>900</v></c></row></sheetData></worksheet>",
        )
        assertEquals(listOf("Budget" to listOf(listOf("Rent", "", "900"))), sections(workbook).map { it["title"] to it["tableRows"] })

        val broken = preview(document("d.docx", "docProps/app.xml" to "<Properties/>"))
        assertEquals("OFFICE_MISSING_ENTRY" to "word/document.xml", broken.code to broken.message)
    }

    @Test
    fun aTextBoxParagraphIsReadOnceAsItsOwnLine() {
        val body = "<w:p><w:r><w:t>Intro</w:t></w:r><w:r><w:pict><w:txbxContent><w:p><w:r><w:t>Boxed</w:t></w:r></w:p></w:txbxContent></w:pict></w:r></w:p>"
        val word = document("e.docx", "word/document.xml" to "<w:document><w:body>$body</w:body></w:document>")
        assertEquals(listOf("Intro", "Boxed"), sections(word).single()["lines"])
    }
}
