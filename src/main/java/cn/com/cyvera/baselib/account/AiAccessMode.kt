package cn.com.cyvera.baselib.account

/**
 * How AI requests are routed: through the maker's platform gateway, or through the user's own
 * providers. wireValue is the account cloud's name for the mode.
 */
enum class AiAccessMode(val wireValue: String) {
    PLATFORM("platform"),
    CUSTOM("custom");

    companion object {
        fun fromWireValue(value: String?): AiAccessMode? = entries.firstOrNull { it.wireValue == value }
    }
}
