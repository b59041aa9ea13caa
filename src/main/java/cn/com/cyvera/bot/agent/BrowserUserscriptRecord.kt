package cn.com.cyvera.bot.agent

import kotlinx.serialization.Serializable

/** An installed userscript: its metadata block's values, its source and where it came from. */
@Serializable
data class BrowserUserscriptRecord(
    val id: Long,
    val metadata: BrowserUserscriptMetadata,
    val sourceUrl: String?,
    val source: String,
    val enabled: Boolean,
    val createdAt: Long,
    @JvmField val updatedAt: Long
)
