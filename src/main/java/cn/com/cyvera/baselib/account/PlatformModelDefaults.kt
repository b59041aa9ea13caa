/*
 * Optional defaults for text, vision, image, embedding and TTS, plus a TTS voice.
 */
package cn.com.cyvera.baselib.account

data class PlatformModelDefaults(
    val text: String? = null,
    val vision: String? = null,
    val image: String? = null,
    val embedding: String? = null,
    val tts: String? = null,
    val ttsVoice: String? = null,
)
