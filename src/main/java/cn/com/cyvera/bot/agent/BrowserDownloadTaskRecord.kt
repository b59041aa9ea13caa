package cn.com.cyvera.bot.agent

import kotlinx.serialization.Serializable

/**
 * One browser download (status queued, running, completed or failed). resumable marks an http(s)
 * download that can go on from the bytes already written; a page's data URL is saved whole.
 */
@Serializable
data class BrowserDownloadTaskRecord(
    val id: String,
    val url: String,
    val fileName: String,
    val mimeType: String?,
    val filePath: String,
    val status: String,
    val createdAt: Long,
    @JvmField val updatedAt: Long,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val resumable: Boolean
)
