/*
 * Holds the embedding settings for workspace memory: on/off and configured flags, provider
 * profile, model, endpoint and API key presence.
 */
package cn.com.cyvera.bot.agent

data class WorkspaceMemoryEmbeddingConfig(
    val enabled: Boolean,
    val configured: Boolean,
    val sceneId: String = "scene.memory.embedding",
    val providerProfileId: String?,
    val providerProfileName: String?,
    val modelId: String?,
    val apiBase: String?,
    val hasApiKey: Boolean,
    val usesPlatform: Boolean
)
