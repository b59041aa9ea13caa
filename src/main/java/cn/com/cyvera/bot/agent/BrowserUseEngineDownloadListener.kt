/*
 * Handles one browser tab's download requests by sorting each URL by scheme. A URL that is not
 * http or https is parked on the engine as a pending external-open request. A web URL gets a
 * sanitized file name and a header map built from the cookie store, user agent and current page.
 * It is then stored as a queued record and started through the engine's download manager. Both
 * paths finish by publishing a snapshot update so observers see the new pending item or download.
 */
package cn.com.cyvera.bot.agent

import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil

import java.util.UUID

/** DownloadListener for BrowserUseEngine */
class BrowserUseEngineDownloadListener(
    private val engine: BrowserUseEngine,
    private val tab: BrowserUseEngine.BrowserTab
) : DownloadListener {

    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long
    ) {
        val normalizedUrl = url?.trim().orEmpty()
        // Null, empty or whitespace-only URLs are dropped without any engine update.
        if (normalizedUrl.isBlank()) return
        if (!normalizedUrl.startsWith("http://") && !normalizedUrl.startsWith("https://")) {
            // Each request gets a fresh random id. When the tab has no title, a fixed fallback
            // title is used.
            engine.pendingExternalOpen = BrowserUseEngine.PendingExternalOpen(
                requestId = UUID.randomUUID().toString(),
                title = tab.title ?: "下载链接",
                target = normalizedUrl
            )
            engine.publishSnapshotUpdate()
            return
        }

        val suggestedName = URLUtil.guessFileName(normalizedUrl, contentDisposition, mimeType)
            .ifBlank { "download_${UUID.randomUUID().toString().take(8)}" }
        val safeName = BrowserUseEngine.sanitizeFileName(suggestedName)
        val requestHeaders = linkedMapOf<String, String>().apply {
            CookieManager.getInstance().getCookie(normalizedUrl)
                ?.takeIf { it.isNotBlank() }
                ?.let { this["Cookie"] = it }
            // The let returns Unit when a non-blank agent was supplied, so the elvis fallback to
            // the tab profile's user agent runs only for a null or blank agent.
            userAgent?.takeIf { it.isNotBlank() }?.let { this["User-Agent"] = it }
                ?: put("User-Agent", tab.userAgentProfile.userAgentString)
            tab.currentUrl?.takeIf { it.isNotBlank() }?.let { this["Referer"] = it }
        }
        val downloadManager = engine.downloadManager
        val now = System.currentTimeMillis()
        val file = downloadManager.buildDownloadFile(safeName)
        val taskId = UUID.randomUUID().toString()
        val record = BrowserDownloadTaskRecord(
            taskId,
            normalizedUrl,
            file.name,
            mimeType,
            file.absolutePath,
            "queued",
            now,
            now,
            0L,
            0L,
            true
        )
        // launchOrResume is given only the task id and headers, so the URL and file path reach it
        // only through this stored record. The upsert therefore has to come first.
        downloadManager.store.upsertDownload(record)
        downloadManager.onDownloadsChanged()
        downloadManager.launchOrResume(taskId, requestHeaders)
        engine.publishSnapshotUpdate()
    }
}
