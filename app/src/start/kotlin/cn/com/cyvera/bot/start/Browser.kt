package cn.com.cyvera.bot.start

import java.net.HttpURLConnection
import java.net.URL

/** Opens a page as the user's browser would: a GET that follows redirects (e.g. a sign-in page's). */
object Browser {
    /** The final page: its status, its address without the query, and its text without tags. */
    data class Page(val status: Int, val address: String, val text: String)

    fun open(url: String): Page {
        val connection = URL(url).openConnection() as HttpURLConnection
        val status = connection.responseCode
        val body = (if (status < 400) connection.inputStream else connection.errorStream)?.use { String(it.readBytes()) }.orEmpty()
        return Page(status, connection.url.toString().substringBefore('?'), body.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim())
    }
}
