/*
 * Immutable value of a resolved provider profile id, API base, key and model id.
 */
package cn.com.cyvera.bot.voice

data class SceneVoiceResolvedBinding(
    val providerProfileId: String,
    val apiBase: String,
    val apiKey: String,
    val modelId: String
)
