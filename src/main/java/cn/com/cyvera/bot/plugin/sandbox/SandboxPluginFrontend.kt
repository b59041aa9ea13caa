/*
 * Serializable frontend settings; entry and icon fall back to default paths when omitted.
 */
package cn.com.cyvera.bot.plugin.sandbox

import kotlinx.serialization.Serializable

@Serializable
data class SandboxPluginFrontend(
    val entry: String = "frontend/index.html",
    val icon: String = "icon.svg"
)
