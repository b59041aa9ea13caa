/*
 * Holds a userscript's declared fields as strings and string lists; only the update and download
 * URLs may be null.
 */
package cn.com.cyvera.bot.agent

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates this class's serializer, and no field declares a
 * default value.
 */
@Serializable
data class BrowserUserscriptMetadata(
    val name: String,
    val description: String,
    val version: String,
    val matches: List<String>,
    val includes: List<String>,
    val excludes: List<String>,
    val runAt: String,
    val grants: List<String>,
    val updateUrl: String?,
    val downloadUrl: String?,
)
