package cn.com.cyvera.bot.agent

import kotlinx.serialization.Serializable

/** A kept bookmark; property names are the stored JSON keys. */
@Serializable
data class BrowserBookmarkRecord(
    val url: String,
    val title: String,
    val createdAt: Long,
    @JvmField val updatedAt: Long
)
