/*
 * Serializable database settings; schema falls back to its default path when omitted.
 */
package cn.com.cyvera.bot.plugin.sandbox

import kotlinx.serialization.Serializable

@Serializable
data class SandboxPluginDatabaseSpec(
    val schema: String = "database/schema.sql"
)
