package cn.com.cyvera.bot.agent

/** ORIGINAL keeps the WebView's own user agent (an empty userAgentString). */
enum class BrowserUserAgentProfile(val wireName: String, val userAgentString: String) {
    CHROME_DESKTOP("chrome_desktop", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"),
    CHROME_MOBILE("chrome_mobile", "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"),
    POLARIS("polaris", "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36 Polaris"),
    ORIGINAL("original", "");

    companion object {
        fun fromWire(value: String?): BrowserUserAgentProfile? {
            // Null or blank input becomes an empty string, which matches no wireName, so the
            // result is null; case and surrounding whitespace are ignored. The tool schema's
            // desktop_safari and mobile_safari switch to the Chrome-style desktop and mobile agents.
            val normalized = value?.trim()?.lowercase().orEmpty()
            return when (normalized) {
                "desktop_safari" -> CHROME_DESKTOP
                "mobile_safari" -> CHROME_MOBILE
                else -> entries.firstOrNull { it.wireName == normalized }
            }
        }
    }
}
