/*
 * Serializable toolkit spec whose path defaults to toolkit.json when omitted.
 */
package cn.com.cyvera.bot.plugin.sandbox

import kotlinx.serialization.Serializable

@Serializable
data class SandboxPluginToolkitSpec(
    val path: String = "toolkit.json",
)
