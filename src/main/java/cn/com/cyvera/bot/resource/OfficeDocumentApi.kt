package cn.com.cyvera.bot.resource

import java.util.zip.ZipFile
import org.xml.sax.XMLReader

/** An open office document (a zip of XML parts) and the XML reader its parts are parsed with. */
class OfficeDocumentApi(
    val zipFile: ZipFile,
    val xmlReader: Lazy<XMLReader>,
)
