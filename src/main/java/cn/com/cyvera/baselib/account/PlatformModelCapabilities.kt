package cn.com.cyvera.baselib.account

/**
 * Which of the catalog's models serve each kind of PlatformModelDefaults (model ids); a kind no model
 * serves is empty.
 */
data class PlatformModelCapabilities(
    val text: List<String> = emptyList(),
    val vision: List<String> = emptyList(),
    val image: List<String> = emptyList(),
    val embedding: List<String> = emptyList(),
    val tts: List<String> = emptyList(),
)
