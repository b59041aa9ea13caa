/*
 * Builds a plain-text preview of Word, PowerPoint and Excel files, which are zip archives of XML
 * parts. readOfficePreview picks a parser from the type, opens the ZipFile and gives the parser an
 * OfficeDocumentApi that holds the zip and a lazily created SAX reader, shared by every
 * forEachElement call on that file. forEachElement decodes one entry, rewrites it with
 * preserveXmlWhitespace, and streams it through a handler that builds small XmlElement trees for
 * each wanted element and passes them to a callback. The parsers turn those trees into normalized
 * lines or table rows, wrapped in Sections and finally in plain maps. loadOfficePreview runs this
 * on the IO dispatcher and reports the result or an error code through a MethodResultWrapper.
 */
package cn.com.cyvera.bot.resource

import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import java.io.File
import java.io.StringReader
import java.util.ArrayDeque
import java.util.zip.ZipException
import java.util.zip.ZipFile
import javax.xml.parsers.SAXParserFactory
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xml.sax.Attributes
import org.xml.sax.EntityResolver
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

object OfficeDocumentPreviewRepository {
    /**
     * Matches slide parts directly under ppt/slides; group 1 is the slide number, used to sort
     * numerically so slide10 follows slide9 rather than slide1.
     */
    val slidePath = Regex("^ppt/slides/slide(\\d+)\\.xml$")
    /**
     * Whitespace before an XML declaration at the very start of an entry; it is removed because a
     * declaration is only allowed as the first thing in a document.
     */
    val leadingDeclarationWhitespace = Regex("^[ \\t\\r\\n]+(?=<\\?xml\\b)")
    /**
     * The shape of an entity name; appendEntity escapes a reference only when its name matches
     * this.
     */
    val entityName = Regex("[\\p{L}_:][\\p{L}\\p{N}\\p{M}_.:\\-]*")
    /**
     * The five entities built into XML, which the parser resolves without any DTD and so are left
     * untouched.
     */
    val predefinedEntities = setOf("amp", "lt", "gt", "apos", "quot")

    /**
     * One preview unit: a slide (lines only), the whole Word body (lines only), or a sheet (title
     * and tableRows).
     */
    data class Section(
        val title: String? = null,
        val lines: List<String> = emptyList(),
        val tableRows: List<List<String>> = emptyList(),
    )

    /**
     * Tree node built by forEachElement; children stays null until a first child is attached, so
     * leaf elements allocate no list.
     */
    class XmlElement(val name: String, val attributes: List<Pair<String, String>>) {
        var children: ArrayList<XmlElement>? = null

        // Only text-bearing elements keep their character data.
        val text: StringBuilder? = when (name) {
            "t", "v", "f" -> StringBuilder()
            else -> null
        }
    }

    /**
     * The code is passed to the caller as the error code by loadOfficePreview; the message carries
     * detail such as the missing entry path.
     */
    class PreviewException(
        val code: String,
        message: String? = null,
    ) : Exception(message)

    /**
     * The preview of a .docx, .pptx or .xlsx file: {type, sections: [{title, lines, tableRows}]}. The
     * type ("docx", "pptx" or "xlsx") is taken from the file's extension when blank.
     */
    fun readOfficePreview(path: String, type: String): Map<String, Any?> {
        val file = File(path)
        /**
         * A failed require throws IllegalArgumentException, which loadOfficePreview reports as
         * OFFICE_PREVIEW_FAILED.
         */
        require(file.isFile) { "File not found: $path" }
        /**
         * A non-blank type wins over the extension. Example: type " .XLSX " gives "xlsx"; a blank
         * type with file "a.Docx" gives "docx".
         */
        val kind = type.trim().lowercase().removePrefix(".").ifEmpty { file.extension.lowercase() }
        /**
         * An unsupported kind fails here, before the file is opened as a zip.
         */
        val parse: (OfficeDocumentApi) -> List<Section> = when (kind) {
            "docx" -> ::parseWord
            "pptx" -> ::parseSlides
            "xlsx" -> ::parseWorkbook
            else -> throw IllegalArgumentException("Unsupported office document type: $kind")
        }
        /**
         * Only ZipException is mapped to OFFICE_INVALID_FILE; other I/O failures propagate and end
         * up as OFFICE_PREVIEW_FAILED.
         */
        val zip = try {
            ZipFile(file)
        } catch (e: ZipException) {
            throw PreviewException("OFFICE_INVALID_FILE", e.message)
        }
        /**
         * use closes the zip even when parsing throws; the XML reader is created on the first
         * forEachElement call and reused for every later entry of this file.
         */
        val sections = zip.use { parse(OfficeDocumentApi(it, lazy { SAXParserFactory.newInstance().newSAXParser().xmlReader })) }
        /**
         * Titles are null for slides and Word documents; the maps hold only strings, lists and
         * nulls.
         */
        return mapOf(
            "type" to kind,
            "sections" to sections.map { mapOf("title" to it.title, "lines" to it.lines, "tableRows" to it.tableRows) },
        )
    }

    /**
     * A PreviewException keeps its own error code. Cancellation is rethrown before the generic
     * catch can take it, so the coroutine still cancels. Any other exception is reported as
     * OFFICE_PREVIEW_FAILED.
     */
    suspend fun loadOfficePreview(path: String, type: String, wrapper: MethodResultWrapper) {
        try {
            // Unzipping and parsing block, so they run on the IO dispatcher; the wrapper is called
            // after withContext returns to the caller's context.
            val preview = withContext(Dispatchers.IO) { readOfficePreview(path, type) }
            wrapper.success(preview)
        } catch (e: PreviewException) {
            wrapper.error(e.code, e.message, null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            wrapper.error("OFFICE_PREVIEW_FAILED", e.message, null)
        }
    }

    /**
     * Names are matched after startElement has stripped prefixes, so "r:id" is found as "id".
     * Returns the first match trimmed, or "" when absent, so a missing attribute and an empty one
     * look the same.
     */
    fun XmlElement.attribute(name: String): String {
        for (i in attributes.indices) {
            if (attributes[i].first == name) return trim(attributes[i].second)
        }
        return ""
    }

    /**
     * Walks the descendants depth-first in document order, using the deque as a stack: children
     * are pushed in reverse so removeLast pops the first child first. The element itself is not
     * read, only its descendants. Example: <p><r><t>a</t><tab/><t>b</t></r></p> gives "a    b". A
     * skipped nested p also hides everything below it; forEachElement hands that paragraph to the
     * consumer separately.
     */
    fun XmlElement.collectText(): String {
        val out = StringBuilder()
        children?.let { firstLevelChildren ->
            val pending = ArrayDeque<XmlElement>()
            for (index in firstLevelChildren.indices.reversed()) {
                pending.addLast(firstLevelChildren[index])
            }
            while (pending.isNotEmpty()) {
                val child = pending.removeLast()
                // Nested paragraphs, such as those in a text box, are read as their own lines.
                if (child.name == "p") continue
                when (child.name) {
                    "t" -> out.append(child.text)
                    "tab" -> out.append("    ")
                    "br", "cr" -> out.append('\n')
                }
                child.children?.let { childChildren ->
                    for (index in childChildren.indices.reversed()) {
                        pending.addLast(childChildren[index])
                    }
                }
            }
        }
        return out.toString()
    }

    /**
     * Same pre-order walk as collectText; returns the trimmed text of the first descendant with
     * this name, or "" when there is none or it keeps no text (only t, v and f elements do).
     */
    fun XmlElement.firstText(name: String): String {
        val firstLevelChildren = children ?: return ""
        val pending = ArrayDeque<XmlElement>()
        for (index in firstLevelChildren.indices.reversed()) {
            pending.addLast(firstLevelChildren[index])
        }
        while (pending.isNotEmpty()) {
            val child = pending.removeLast()
            if (child.name == name) return trim(child.text?.toString() ?: "")
            child.children?.let { childChildren ->
                for (index in childChildren.indices.reversed()) {
                    pending.addLast(childChildren[index])
                }
            }
        }
        return ""
    }

    /**
     * Calls consume for every element named targetName in one zip entry: the outermost one when it
     * closes, then the ones nested inside it in document order. A missing entry throws
     * OFFICE_MISSING_ENTRY when required and otherwise returns without calling consume.
     */
    fun OfficeDocumentApi.forEachElement(
        path: String,
        targetName: String,
        required: Boolean,
        consume: (XmlElement) -> Unit,
    ) {
        val entry = zipFile.getEntry(path)
        if (entry == null) {
            if (required) throw PreviewException("OFFICE_MISSING_ENTRY", path)
            return
        }
        // The whole entry is read into memory. The slower byte-by-byte decoding runs only when
        // plain UTF-8 decoding produced U+FFFD. A leading byte-order mark and whitespace before
        // the declaration are then removed.
        val xml = zipFile.getInputStream(entry).use { input ->
            val bytes = input.readBytes()
            val decoded = bytes.toString(Charsets.UTF_8)
            if (decoded.contains('\uFFFD')) {
                // Re-decode byte by byte so each malformed sequence becomes a single replacement character.
                buildString {
                    var index = 0
                    while (index < bytes.size) {
                        val first = bytes[index].toInt() and 0xFF
                        if (first < 0x80) {
                            append(first.toChar())
                            index++
                            continue
                        }
                        // The lead byte sets the sequence length. C0, C1, F5 to FF and stray
                        // continuation bytes 80 to BF get 0 and become one U+FFFD for a single
                        // byte.
                        val expected = when (first) {
                            in 0xC2..0xDF -> 2
                            in 0xE0..0xEF -> 3
                            in 0xF0..0xF4 -> 4
                            else -> 0
                        }
                        // Keeps the payload bits of the lead byte: 0x1F for two bytes, 0x0F for
                        // three, 0x07 for four.
                        var codepoint = first and (0x7F shr expected)
                        var consumed = 1
                        if (expected > 0) {
                            while (consumed < expected && index + consumed < bytes.size) {
                                val next = bytes[index + consumed].toInt() and 0xFF
                                // Narrower bounds on the second byte reject overlong forms after
                                // E0 and F0, surrogates after ED and code points above U+10FFFF
                                // after F4.
                                val lowerBound = when {
                                    consumed == 1 && first == 0xE0 -> 0xA0
                                    consumed == 1 && first == 0xF0 -> 0x90
                                    else -> 0x80
                                }
                                val upperBound = when {
                                    consumed == 1 && first == 0xED -> 0x9F
                                    consumed == 1 && first == 0xF4 -> 0x8F
                                    else -> 0xBF
                                }
                                // A bad or missing continuation ends the sequence. The bytes taken
                                // so far become one U+FFFD and the bad byte is read again as a new
                                // lead. Example: E2 82 41 gives U+FFFD and then "A".
                                if (next !in lowerBound..upperBound) break
                                codepoint = (codepoint shl 6) or (next and 0x3F)
                                consumed++
                            }
                            if (consumed == expected) {
                                // Example: E2 82 AC gives ((0x2 shl 6 or 0x02) shl 6) or 0x2C =
                                // U+20AC.
                                appendCodePoint(codepoint)
                            } else {
                                append('\uFFFD')
                            }
                        } else {
                            append('\uFFFD')
                        }
                        index += consumed
                    }
                }
            } else {
                decoded
            }
        }.removePrefix("\uFEFF").replace(leadingDeclarationWhitespace, "")
        // captured is the stack of open elements, from the outermost target down; it is empty
        // outside a target, and then everything is ignored.
        val handler = object : DefaultHandler() {
            val captured = ArrayList<XmlElement>()

            override fun startElement(
                uri: String?,
                localName: String?,
                qName: String,
                attributes: Attributes,
            ) {
                // Prefixes are dropped from element and attribute names, so "w:p" and "a:p" both
                // match "p".
                val name = qName.substringAfter(':')
                // Until a target opens, other elements are skipped; inside a target, every
                // descendant is captured whatever its name.
                if (captured.isEmpty() && name != targetName) return
                val parsedAttributes = if (attributes.length == 0) {
                    emptyList<Pair<String, String>>()
                } else {
                    List(attributes.length) { index ->
                        attributes.getQName(index).substringAfter(':') to attributes.getValue(index)
                    }
                }
                val xml = XmlElement(name, parsedAttributes)
                // The new element is attached to the innermost open element before it is pushed,
                // which keeps document order in children.
                captured.lastOrNull()?.let { parent ->
                    var children = parent.children
                    if (children == null) {
                        children = arrayListOf()
                        parent.children = children
                    }
                    children.add(xml)
                }
                captured += xml
            }

            override fun characters(ch: CharArray, start: Int, length: Int) {
                // Character data goes to every open element that keeps text, not only the
                // innermost; text of other elements is dropped.
                captured.forEach { it.text?.append(ch, start, length) }
            }

            // Whitespace reported as ignorable is kept like ordinary text, since spaces inside
            // text runs matter.
            override fun ignorableWhitespace(ch: CharArray, start: Int, length: Int) {
                characters(ch, start, length)
            }

            override fun endElement(uri: String?, localName: String?, qName: String?) {
                if (captured.isEmpty()) return
                val value = captured.removeAt(captured.lastIndex)
                // Only the outermost target is consumed when it closes. Nested targets are found
                // afterwards by a pre-order walk, so an outer paragraph comes before the
                // paragraphs in its text boxes.
                if (captured.isNotEmpty()) return
                consume(value)
                value.children?.let { firstLevelChildren ->
                    val pending = ArrayDeque<XmlElement>()
                    for (index in firstLevelChildren.indices.reversed()) {
                        pending.addLast(firstLevelChildren[index])
                    }
                    while (pending.isNotEmpty()) {
                        val child = pending.removeLast()
                        if (child.name == targetName) consume(child)
                        child.children?.let { childChildren ->
                            for (index in childChildren.indices.reversed()) {
                                pending.addLast(childChildren[index])
                            }
                        }
                    }
                }
            }
        }
        // The same reader parses each entry; the handlers are set again each time because every
        // call has its own handler.
        try {
            xmlReader.value.apply {
                contentHandler = handler
                errorHandler = handler
                // Any external entity or DTD resolves to empty input, so parsing reads nothing
                // beyond this entry.
                entityResolver = EntityResolver { _, _ -> InputSource(StringReader("")) }
                parse(InputSource(StringReader(xml.preserveXmlWhitespace())))
            }
        } catch (error: SAXException) {
            // Malformed XML reaches here through DefaultHandler.fatalError, which throws, and is
            // reported as OFFICE_XML_ERROR.
            throw PreviewException("OFFICE_XML_ERROR", error.message)
        }
    }

    /**
     * Adds NEL (U+0085) to isWhitespace, so NEL is trimmed at the ends of a line but kept as text
     * inside it.
     */
    fun isTrimWhitespace(c: Char): Boolean = c == '\u0085' || isWhitespace(c)

    /**
     * '\t'..'\r' covers tab, line feed, vertical tab, form feed and carriage return; the rest are
     * Unicode space characters and separators, plus U+FEFF.
     */
    fun isWhitespace(c: Char): Boolean =
        c in '\t'..'\r' || c == ' ' || c == '\u00A0' || c == '\u1680' || c in '\u2000'..'\u200A' ||
            c == '\u2028' || c == '\u2029' || c == '\u202F' || c == '\u205F' || c == '\u3000' || c == '\uFEFF'

    // Trims every line, drops empty lines and collapses inner whitespace runs to a single space.
    fun normalizeText(value: String): String {
        val builder = StringBuilder(value.length)
        var lineStart = 0
        // index runs one past the end so the last line is handled without a trailing break.
        // Example: "  a \t b \r\n\r\n c" gives "a b\nc", since the empty line between \r and \n is
        // dropped.
        for (index in 0..value.length) {
            if (index < value.length && value[index] != '\r' && value[index] != '\n') continue
            var start = lineStart
            while (start < index && isTrimWhitespace(value[start])) start++
            var end = index
            while (end > start && isTrimWhitespace(value[end - 1])) end--
            if (start < end) {
                if (builder.isNotEmpty()) builder.append('\n')
                var previousWhitespace = false
                for (position in start until end) {
                    val character = value[position]
                    val whitespace = isWhitespace(character)
                    // A whitespace run of any length, even a single tab, becomes one space.
                    if (!whitespace || !previousWhitespace) {
                        builder.append(if (whitespace) ' ' else character)
                    }
                    previousWhitespace = whitespace
                }
            }
            lineStart = index + 1
        }
        return builder.toString()
    }

    /**
     * Slides are sorted by number; every slide gives a Section, even one without text.
     * OFFICE_EMPTY_SLIDES is thrown only when the archive has no slide parts.
     */
    fun parseSlides(api: OfficeDocumentApi): List<Section> {
        val slides = api.zipFile.entries().iterator().asSequence()
            .filter { entry -> slidePath.matches(entry.name) }
            .sortedBy { entry -> slidePath.find(entry.name)?.groupValues?.get(1)?.toIntOrNull() ?: 0 }
            .toList()
        if (slides.isEmpty()) throw PreviewException("OFFICE_EMPTY_SLIDES")
        return slides.map { entry ->
            val lines = ArrayList<String>()
            api.forEachElement(entry.name, "p", true) { paragraph ->
                val text = normalizeText(paragraph.collectText())
                if (text.isNotEmpty()) lines += text
            }
            Section(lines = lines)
        }
    }

    /**
     * Reads every p element in the document part in document order, including those in tables, and
     * returns one untitled Section. OFFICE_EMPTY_WORD is thrown when no paragraph has visible
     * text.
     */
    fun parseWord(api: OfficeDocumentApi): List<Section> {
        val lines = ArrayList<String>()
        api.forEachElement("word/document.xml", "p", true) { paragraph ->
            val text = normalizeText(paragraph.collectText())
            if (text.isNotEmpty()) lines += text
        }
        if (lines.isEmpty()) throw PreviewException("OFFICE_EMPTY_WORD")
        return listOf(Section(lines = lines))
    }

    /**
     * Three passes collect the sheet names with their relationship ids, the relationship targets
     * and the shared strings; each sheet part is then read into rows.
     */
    fun parseWorkbook(api: OfficeDocumentApi): List<Section> {
        val sheets = ArrayList<Pair<String, String>>()
        api.forEachElement("xl/workbook.xml", "sheet", true) { sheet ->
            sheets += sheet.attribute("name") to sheet.attribute("id")
        }
        val relationships = LinkedHashMap<String, String>()
        api.forEachElement("xl/_rels/workbook.xml.rels", "Relationship", true) { relationship ->
            relationships[relationship.attribute("Id")] = relationship.attribute("Target")
        }
        val sharedStrings = ArrayList<String>()
        // The shared-strings part is optional; entries are kept untrimmed, and their list index is
        // the number stored in an "s" cell.
        api.forEachElement("xl/sharedStrings.xml", "si", false) { item ->
            sharedStrings += item.collectText()
        }
        val sections = ArrayList<Section>()
        for ((title, relationshipId) in sheets) {
            // A sheet without a matching relationship is skipped.
            val target = relationships[relationshipId] ?: continue
            // Example: "/xl/worksheets/sheet1.xml" becomes "xl/worksheets/sheet1.xml", and
            // "worksheets/sheet1.xml" becomes "xl/worksheets/sheet1.xml".
            val path = if (target.startsWith('/')) target.substring(1) else "xl/$target"
            // A missing sheet part is skipped rather than treated as an error.
            val section = if (api.zipFile.getEntry(path) != null) {
                val rows = ArrayList<Map<Int, String>>()
                // The widest column index across all rows; every row is padded to this width.
                var lastColumn = -1
                api.forEachElement(path, "row", false) { row ->
                    val cells = LinkedHashMap<Int, String>()
                    // Only direct c children of the row are read.
                    row.children?.forEach { cell ->
                        if (cell.name != "c") return@forEach
                        // Column letters of the cell reference, e.g. "AB12" -> 27.
                        var column = -1
                        for (character in cell.attribute("r")) {
                            val letter = character.uppercaseChar()
                            if (letter !in 'A'..'Z') break
                            // Letters count in base 26 starting from -1: "A" gives 0, "Z" gives
                            // 25, "AA" gives 26.
                            column = (column + 1) * 26 + (letter - 'A')
                        }
                        // A cell with no column letters goes at the index equal to the number of
                        // cells already in the row.
                        if (column < 0) column = cells.size
                        // A later cell with the same column replaces the earlier value. A
                        // shared-string index that is not a number or is out of range gives "".
                        // Other cell types show the stored v text as it is.
                        cells[column] = when (cell.attribute("t")) {
                            "s" -> cell.firstText("v").toIntOrNull()?.let { sharedStrings.getOrNull(it) }.orEmpty()
                            "inlineStr" -> trim(cell.collectText())
                            else -> cell.firstText("v")
                        }
                        if (column > lastColumn) lastColumn = column
                    }
                    rows += cells
                }
                // Rows keep sheet order; a row with no cells becomes a row of empty strings. When
                // no cell was found, every row is an empty list.
                val tableRows = rows.map { row ->
                    List(lastColumn + 1) { column -> row[column] ?: "" }
                }
                Section(title = title, tableRows = tableRows)
            } else {
                null
            }
            if (section != null) sections += section
        }
        // Thrown only when no sheet resolved to an existing part.
        if (sections.isEmpty()) throw PreviewException("OFFICE_EMPTY_SHEETS")
        return sections
    }

    // Escapes line breaks and tabs in attribute values and carriage returns in element content so the
    // parser keeps them, and escapes references to undeclared named entities.
    fun String.preserveXmlWhitespace(): String {
        // A conforming parser turns line breaks into "\n" and attribute whitespace into spaces,
        // but keeps character references, hence the rewrite. Text with none of these characters is
        // returned unchanged.
        if ('\r' !in this && '\n' !in this && '\t' !in this && '&' !in this) return this
        val output = StringBuilder(length)
        var index = 0
        // depth counts open elements; text outside the root element is copied unchanged.
        var depth = 0
        while (index < length) {
            when {
                startsWith("<![CDATA[", index) -> {
                    val end = indexOf("]]>", index + 9)
                    // An unterminated CDATA section is copied as it is, and the parser then
                    // reports it.
                    if (end < 0) {
                        output.append(this, index, length)
                        return output.toString()
                    }
                    // A carriage return cannot be escaped inside CDATA, so the section is split
                    // around a character reference. "a\rb" becomes
                    // "<![CDATA[a]]>&#13;<![CDATA[b]]>".
                    output
                        .append("<![CDATA[")
                        .append(substring(index + 9, end).replace("\r", "]]>&#13;<![CDATA["))
                        .append("]]>")
                    index = end + 3
                }
                // Comments and processing instructions are copied verbatim; an unterminated one
                // runs to the end of the input.
                startsWith("<!--", index) || startsWith("<?", index) -> {
                    val marker = if (startsWith("<!--", index)) "-->" else "?>"
                    val end = indexOf(marker, index + 2)
                    val next = if (end < 0) length else end + marker.length
                    output.append(this, index, next)
                    index = next
                }
                // Copies a tag character by character, tracking quotes so that '>' inside a value
                // does not end the tag; only quoted values are rewritten.
                this[index] == '<' -> {
                    // Declarations such as a DOCTYPE are copied unchanged, and a '>' inside their
                    // brackets does not end them.
                    val declaration = startsWith("<!", index)
                    val closing = startsWith("</", index)
                    var position = index + 1
                    var quote: Char? = null
                    var bracketDepth = 0
                    var previous = '<'
                    output.append(this[index])
                    while (position < length) {
                        val current = this[position++]
                        if (quote != null) {
                            if (current == quote) {
                                quote = null
                                output.append(current)
                            } else if (!declaration && current == '\r') {
                                output.append("&#13;")
                            } else if (!declaration && current == '\n') {
                                output.append("&#10;")
                            } else if (!declaration && current == '\t') {
                                output.append("&#9;")
                            } else if (!declaration && current == '&') {
                                position = output.appendEntity(position - 1, this)
                            } else {
                                output.append(current)
                            }
                            previous = current
                            continue
                        }
                        output.append(current)
                        when {
                            current == '"' || current == '\'' -> quote = current
                            declaration && current == '[' -> bracketDepth++
                            declaration && current == ']' -> bracketDepth--
                            current == '>' && bracketDepth == 0 -> {
                                if (!declaration) {
                                    depth += when {
                                        closing -> -1
                                        previous == '/' -> 0
                                        else -> 1
                                    }
                                }
                                break
                            }
                        }
                        previous = current
                    }
                    index = position
                }
                else -> {
                    val current = this[index++]
                    // In content only carriage returns are escaped, because the parser keeps tabs
                    // and line feeds there.
                    if (depth > 0 && current == '\r') {
                        output.append("&#13;")
                    } else if (depth > 0 && current == '&') {
                        index = output.appendEntity(index - 1, this)
                    } else {
                        output.append(current)
                    }
                }
            }
        }
        return output.toString()
    }

    /**
     * Returns the index to continue copying from. Without any ';' later in the input, only the
     * ampersand is copied.
     */
    private fun StringBuilder.appendEntity(index: Int, input: String): Int {
        val end = input.indexOf(';', index + 1)
        if (end < 0) {
            append('&')
            return index + 1
        }
        val name = input.substring(index + 1, end)
        // Predefined entities and character references ('#' cannot start a name) stay as they are.
        // Any other well-formed name is escaped to literal text, e.g. "&nbsp;" becomes
        // "&amp;nbsp;". Returning index + 1 lets the caller copy the remaining characters
        // normally.
        return if (name in predefinedEntities || !entityName.matches(name)) {
            append('&')
            index + 1
        } else {
            append("&amp;").append(name).append(';')
            end + 1
        }
    }

    /**
     * Trims with isTrimWhitespace at both ends and returns the same instance when there is nothing
     * to trim.
     */
    fun trim(value: String): String {
        var end = value.length
        var start = 0
        while (start < end && isTrimWhitespace(value[start])) start++
        while (end > start && isTrimWhitespace(value[end - 1])) end--
        if (start == 0 && end == value.length) return value
        return value.substring(start, end)
    }
}
