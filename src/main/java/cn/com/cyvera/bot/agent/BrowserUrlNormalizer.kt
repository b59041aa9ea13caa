package cn.com.cyvera.bot.agent

import java.net.URI

object BrowserUrlNormalizer {
    /**
     * An http(s) URL with its scheme and host in lower case, an empty path as "/" and no fragment, so
     * that one page keeps one key; null for anything else (other schemes, no host, unparsable text).
     */
    fun normalizeHttpUrl(raw: String?): String? {
        val uri = runCatching { URI(raw?.trim().orEmpty()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()
        if ((scheme != "http" && scheme != "https") || uri.host.isNullOrBlank()) return null
        val query = uri.rawQuery?.let { "?$it" }.orEmpty()
        return "$scheme://${uri.rawAuthority.lowercase()}${uri.rawPath.orEmpty().ifEmpty { "/" }}$query"
    }
}
