package cn.com.cyvera.bot.agent

enum class BrowserUserAgentProfile(val wireName: String) {
    CHROME_DESKTOP("chrome_desktop"),
    CHROME_MOBILE("chrome_mobile"),
    POLARIS("polaris"),
    ORIGINAL("original");

    companion object {
        fun fromWire(value: String?): BrowserUserAgentProfile? {
            // Null or blank input becomes an empty string, which matches no wireName, so the
            // result is null; case and surrounding whitespace are ignored.
            val normalized = value?.trim()?.lowercase().orEmpty()
            return entries.firstOrNull { it.wireName == normalized }
        }
    }
}
