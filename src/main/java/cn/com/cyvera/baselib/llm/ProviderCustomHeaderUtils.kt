package cn.com.cyvera.baselib.llm

/**
 * Custom headers the user adds to provider requests: names and values are trimmed, and a blank
 * name, a name that is no valid header token, or a value with a line break is dropped.
 */
object ProviderCustomHeaderUtils {
    private val token = Regex("[!#$%&'*+.^_`|~0-9A-Za-z-]+")

    @JvmStatic
    fun sanitizeCustomHeaders(headers: Map<String, String>?): Map<String, String> =
        headers.orEmpty().entries.mapNotNull { (name, value) ->
            val key = name.trim()
            val text = value.trim()
            if (!token.matches(key) || text.contains('\n') || text.contains('\r')) null else key to text
        }.toMap(LinkedHashMap())
}
