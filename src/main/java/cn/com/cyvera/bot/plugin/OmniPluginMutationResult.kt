package cn.com.cyvera.bot.plugin

/** The outcome of an install or update: the plugin's state after it, and the version before. */
data class OmniPluginMutationResult(
    val pluginId: String,
    val installed: Boolean,
    val enabled: Boolean,
    val version: String?,
    val previousVersion: String?,
) {
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "pluginId" to pluginId,
        "installed" to installed,
        "enabled" to enabled,
        "version" to version,
        "previousVersion" to previousVersion,
    )
}
