package cn.com.cyvera.bot.agent

import android.content.Context
import android.content.MutableContextWrapper
import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import java.net.URLDecoder
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred

internal class BrowserUseEngine(
    context: Context,
    private val store: BrowserHostStore
) {
    private inner class BrowserDownloadBridge(
        private val tab: BrowserTab
    ) {
        @android.webkit.JavascriptInterface
        fun saveDataUrl(
            suggestedName: String?,
            mimeType: String?,
            dataUrl: String?,
            sourceUrl: String?
        ) {
            val trimmed = dataUrl?.trim().orEmpty()
            if (!trimmed.startsWith("data:")) return
            val commaIndex = trimmed.indexOf(',')
            if (commaIndex <= 0) return
            val meta = trimmed.substring(5, commaIndex)
            val payload = trimmed.substring(commaIndex + 1)
            val resolvedMime = mimeType?.takeIf { it.isNotBlank() } ?: meta.substringBefore(';').ifBlank { null }
            val bytes = if (meta.contains(";base64")) {
                Base64.decode(payload, Base64.DEFAULT)
            } else {
                URLDecoder.decode(payload, "UTF-8").toByteArray()
            }
            val resolvedSourceUrl = sourceUrl?.takeIf { it.isNotBlank() } ?: tab.currentUrl.orEmpty()
            val fileName = sanitizeFileName(suggestedName ?: "download")
            val now = System.currentTimeMillis()
            // Write the decoded payload and register it as an already completed download.
            val file = downloadManager.buildDownloadFile(fileName)
            file.writeBytes(bytes)
            val record = BrowserDownloadTaskRecord(
                UUID.randomUUID().toString(),
                resolvedSourceUrl,
                file.name,
                resolvedMime,
                file.absolutePath,
                "completed",
                now,
                now,
                bytes.size.toLong(),
                bytes.size.toLong(),
                false
            )
            downloadManager.store.upsertDownload(record)
            downloadManager.onDownloadsChanged()
            publishSnapshotUpdate()
        }

        @android.webkit.JavascriptInterface
        fun log(message: String) {
        }
    }

    private val appContext = context.applicationContext
    private val downloadManager = BrowserDownloadManager(appContext, store)

    private data class BrowserPageMenuCommand(
        val id: String,
        val title: String,
        val keywords: List<String>,
        val contexts: List<String>,
        val sourceUrl: String,
        val eventKey: String
    )

    private data class BrowserTab(
        val tabId: Int,
        val contextWrapper: MutableContextWrapper,
        val webView: WebView,
        var userAgentProfile: BrowserUserAgentProfile,
        var currentUrl: String? = "about:blank",
        var title: String? = "Blank",
        var lastError: String? = null,
        var isLoading: Boolean = false,
        var loadWaiter: CompletableDeferred<Unit>? = null,
        var helpersInjected: Boolean = false,
        var downloadHelperInjected: Boolean = false,
        var hasSslError: Boolean = false,
        var lastHttpStatusCode: Int? = null,
        var riskChallengeDetected: Boolean = false,
        var riskChallengeKind: String? = null,
        var recommendedNextAction: String? = null,
        var pendingFileChooserCallback: ValueCallback<Array<Uri>>? = null,
        val pageMenuCommands: LinkedHashMap<String, BrowserPageMenuCommand> = linkedMapOf()
    )

    private inner class AttachActiveTabRunnable : Runnable {
        override fun run() {
            runCatching {
                val targetContainer = attachedContainer ?: return
                val parentContext = attachedContainer?.context ?: appContext
                attachActiveTabTo(targetContainer, parentContext)
            }
            publishSnapshotUpdate()
        }
    }

    private inner class BrowserTabChromeClient : android.webkit.WebChromeClient()

    private var attachedContainer: ViewGroup? = null
}
