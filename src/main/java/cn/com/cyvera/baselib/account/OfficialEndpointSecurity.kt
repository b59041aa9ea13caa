/*
 * Checks a configured base URL before use. normalizeBaseUrl trims and parses the raw string, then
 * throws IllegalArgumentException, naming the field, on the first rule it breaks. It calls
 * isAllowed for the scheme check.
 */
package cn.com.cyvera.baselib.account

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object OfficialEndpointSecurity {
    fun normalizeBaseUrl(
        raw: String,
        field: String,
    ): String? {
        // Trailing slashes are dropped before parsing, so a value ending in "//" loses both.
        val trimmed = raw.trim().trimEnd('/')
        require(trimmed.isNotEmpty()) { "$field is empty" }
        // toHttpUrlOrNull yields null for malformed or non-HTTP input, and that null becomes an
        // exception here.
        val url =
            trimmed.toHttpUrlOrNull()
                ?: throw IllegalArgumentException("$field is not a valid HTTP URL")
        require(url.username.isEmpty() && url.password.isEmpty()) {
            "$field must not contain embedded credentials"
        }
        require(url.querySize == 0 && url.fragment == null) {
            "$field must not contain query parameters or a fragment"
        }
        require(isAllowed(url)) { "$field must use HTTPS" }
        // HttpUrl adds a slash to a bare host, so the result is trimmed again.
        return url.toString().trimEnd('/')
    }

    /**
     * Only https passes; http parses but is rejected.
     */
    fun isAllowed(url: HttpUrl): Boolean = url.scheme == "https"
}
