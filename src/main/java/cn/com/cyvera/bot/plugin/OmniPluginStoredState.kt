package cn.com.cyvera.bot.plugin

import kotlinx.serialization.Serializable

/** A plugin's kept state: whether it is installed and enabled, and the version installed. */
@Serializable
data class OmniPluginStoredState(
    val pluginId: String,
    val installed: Boolean = false,
    val enabled: Boolean = false,
    val version: String? = null,
)
