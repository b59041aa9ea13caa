/*
 * Runs an off-screen browser for an agent, with one WebView per tab, driven by two callers: the
 * browser_use tool through execute and the live session's host through handleHostCall. A tool call
 * resolves its tab on the main thread, then starts a load or runs a page script, and waits on the
 * caller's coroutine. It answers with an outcome carrying the tab's state. When a page finishes,
 * the tab client takes that tab's waiter out of loadWaiters and hands it to a publisher launched
 * on scope, which ends loadAndAwait's wait. The tabs, activeTabId, the pending prompts and
 * loadWaiters are read and written on the main thread. Every change bumps snapshotVersion so that
 * a mirror of the session can refresh.
 */
package cn.com.cyvera.bot.agent

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import cn.com.cyvera.baselib.http.OkHttpManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.Request

/**
 * The agent's off-screen browser: one WebView per tab, driven by the browser_use tool (execute) and by
 * the live session's host calls (handleHostCall). WebViews are touched on the main thread only; waits
 * for pages and scripts run on the caller's (background) thread.
 */
class BrowserUseEngine(
    context: Context,
    val hostStore: BrowserHostStore,
    var currentWorkspace: AgentWorkspaceDescriptor
) {
    /**
     * Exposed to each tab's page under BrowserPageScripts.DOWNLOAD_BRIDGE, so that page script can
     * hand over a data: URL as a finished download stored by the download manager.
     */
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
            // Anything that is not a data: URL is dropped without a trace. A URL with no comma
            // gives an index of -1 and is dropped as well.
            val trimmed = dataUrl?.trim().orEmpty()
            if (!trimmed.startsWith("data:")) return
            val commaIndex = trimmed.indexOf(',')
            if (commaIndex <= 0) return
            // The media part sits between "data:" and the comma. For example,
            // "data:text/plain;base64,SGk=" gives meta "text/plain;base64" and payload "SGk=".
            val meta = trimmed.substring(5, commaIndex)
            val payload = trimmed.substring(commaIndex + 1)
            // A non-blank mimeType argument wins; otherwise the type before the first ';' in meta
            // is used. "text/plain;base64" gives "text/plain", and an empty meta gives null.
            val resolvedMime = mimeType?.takeIf { it.isNotBlank() } ?: meta.substringBefore(';').ifBlank { null }
            // Only a ";base64" marker in meta selects Base64; any other payload is taken as
            // percent-encoded text.
            val bytes = if (meta.contains(";base64")) {
                Base64.decode(payload, Base64.DEFAULT)
            } else {
                // '+' is kept and each escape becomes one raw byte, as Latin-1 maps chars and bytes one to one.
                URLDecoder.decode(String(payload.toByteArray(), Charsets.ISO_8859_1).replace("+", "%2B"), "ISO-8859-1")
                    .toByteArray(Charsets.ISO_8859_1)
            }
            // Falls back to the tab's current URL, and to "" when the tab has none.
            val resolvedSourceUrl = sourceUrl?.takeIf { it.isNotBlank() } ?: tab.currentUrl.orEmpty()
            // A missing name becomes "download" before it is sanitized, so the file always has a
            // name.
            val fileName = sanitizeFileName(suggestedName ?: "download")
            val now = System.currentTimeMillis()
            // Write the decoded payload and register it as an already completed download.
            val file = downloadManager.buildDownloadFile(fileName)
            file.writeBytes(bytes)
            // The record is born finished: it gets a fresh UUID, status "completed", the same time
            // for creation and update, and the decoded size as both the downloaded and the total
            // bytes.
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
            // The record is stored first, then the manager's listeners are told, then the session
            // version is bumped, so a mirror that refreshes already finds the download.
            downloadManager.store.upsertDownload(record)
            downloadManager.onDownloadsChanged()
            publishSnapshotUpdate()
        }

        @android.webkit.JavascriptInterface
        fun log(message: String) {
        }
    }

    /**
     * The application context outlives any screen; each WebView starts on a wrapper around it
     * until attachActiveTabTo swaps in the container's context.
     */
    private val appContext = context.applicationContext
    /**
     * Shares hostStore with the engine, so downloads it writes are the same list that loadAndAwait
     * and the snapshot read.
     */
    val downloadManager = BrowserDownloadManager(appContext, hostStore)

    private data class BrowserPageMenuCommand(
        val id: String,
        val title: String,
        val keywords: List<String>,
        val contexts: List<String>,
        val sourceUrl: String,
        val eventKey: String
    )

    /**
     * One tab's mutable state. The clients set it as pages load, and tabPayload, tabSummary and
     * the live snapshot read it. contextWrapper is kept so that attaching can change the WebView's
     * base context. pageMenuCommands is keyed by command id, which is how invokeUserscriptMenu
     * finds the tab that owns a command.
     */
    data class BrowserTab(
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
        val pageMenuCommands: LinkedHashMap<String, BrowserUserscriptMenuCommand> = linkedMapOf()
    )

    /** 单次页面加载完成后的快照 */
    data class LoadSnapshot(
        val url: String?,
        val title: String?,
        val errorMessage: String?,
        val reusedExistingPage: Boolean = false,
        val throttleDelayMs: Long = 0L
    )

    /**
     * Set by shouldOverrideUrlLoading for a non-web link. The engine keeps only one such field, so
     * a newer link replaces an older one, and the snapshot shows it as externalOpenPrompt.
     */
    data class PendingExternalOpen(
        val requestId: String,
        val title: String,
        val target: String
    )

    /**
     * Exactly one of the two answer handles is set: webPermissionRequest for kind "web", and
     * geolocationCallback for kind "geolocation". completePermissionGrant and
     * completePermissionDeny call whichever is present.
     */
    data class PendingPermissionPrompt(
        val requestId: String,
        val kind: String,
        val origin: String,
        val resources: List<String>,
        val webPermissionRequest: PermissionRequest? = null,
        val geolocationCallback: GeolocationPermissions.Callback? = null
    )

    /**
     * Posted by selectTab to move the new active tab into the container that was last attached.
     */
    private inner class AttachActiveTabRunnable : Runnable {
        override fun run() {
            // runCatching keeps a failing attach from escaping the handler's run loop; the
            // snapshot is still published afterwards.
            runCatching {
                // With no container the bare return leaves run itself, because runCatching is
                // inline, so no snapshot update is published in that case.
                val targetContainer = attachedContainer ?: return
                val parentContext = attachedContainer?.context ?: appContext
                attachActiveTabTo(targetContainer, parentContext)
            }
            publishSnapshotUpdate()
        }
    }

    /** A tab's page events: the tab's state follows its loads, and each finished page is published. */
    inner class BrowserTabClient(val tab: BrowserTab) : WebViewClient() {
        /**
         * A new page resets every per-page flag. This lets the download helper and userscripts be
         * injected again on the next check, and keeps the last page's error, status, risk verdict
         * and menu commands from showing on this one.
         */
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            tab.isLoading = true
            tab.currentUrl = url
            tab.lastError = null
            tab.hasSslError = false
            tab.lastHttpStatusCode = null
            tab.helpersInjected = false
            tab.downloadHelperInjected = false
            tab.riskChallengeDetected = false
            tab.riskChallengeKind = null
            tab.recommendedNextAction = null
            tab.pageMenuCommands.clear()
            publishSnapshotUpdate()
        }

        /**
         * Runs once the page has finished loading.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            tab.isLoading = false
            // A null url falls back to what the WebView itself reports.
            tab.currentUrl = url ?: view.url
            // A blank title leaves the previous one in place.
            view.title?.takeIf { it.isNotBlank() }?.let { tab.title = it }
            // The tab's own waiter field is completed here.
            tab.loadWaiter?.complete(Unit)
            // The waiter is removed on the main thread before the publisher starts, so a second
            // finish for the same tab cannot reach the same waiter. A load with no registered
            // waiter gets null here.
            val waiter = loadWaiters.remove(tab.tabId)
            // Publishing runs on scope, off the main thread, and receives the tab client and the
            // waiter that loadAndAwait is watching.
            scope.launch { BrowserSnapshotPublisher(this@BrowserUseEngine, this@BrowserTabClient, waiter).publish() }
        }

        @Deprecated("Deprecated in Java")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            // Kept until the next onPageStarted clears it. A null description becomes "error"
            // followed by the code, for example "error -2".
            tab.lastError = description ?: "error $errorCode"
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // Only the main document's status is kept, so a failing image or script on the page
            // leaves it unchanged.
            if (request.isForMainFrame) tab.lastHttpStatusCode = errorResponse.statusCode
        }

        /**
         * The load is cancelled rather than continued, and hasSslError tells the snapshot why the
         * page stopped.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            tab.hasSslError = true
            handler.cancel()
            publishSnapshotUpdate()
        }

        /** Links to other schemes (apps, intents) are not opened here but offered to the user. */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // http, https, about: and file: URLs load in the WebView, because false lets it
            // proceed.
            val url = request.url.toString()
            // Any other scheme, such as "mailto:a@b" or "intent:…", becomes the pending external
            // open. Returning true keeps the WebView from trying to load it.
            if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("about:") || url.startsWith("file:")) return false
            pendingExternalOpen = PendingExternalOpen(UUID.randomUUID().toString(), tab.title ?: url, url)
            publishSnapshotUpdate()
            return true
        }
    }

    /**
     * Forwards a page's title changes and its permission requests into the tab and the session.
     */
    private inner class BrowserTabChromeClient(private val tab: BrowserTab) : WebChromeClient() {
        override fun onReceivedTitle(view: WebView, title: String?) {
            // A blank title is ignored, but the snapshot is published either way.
            title?.takeIf { it.isNotBlank() }?.let { tab.title = it }
            publishSnapshotUpdate()
        }

        /**
         * The request is only stored here. The page waits until completePermissionGrant or
         * completePermissionDeny answers it.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            // A newer prompt replaces the stored one in this single field.
            pendingPermissionPrompt = PendingPermissionPrompt(
                UUID.randomUUID().toString(), "web", request.origin.toString(), request.resources.toList(), webPermissionRequest = request
            )
            publishSnapshotUpdate()
        }

        /**
         * Geolocation is stored the same way, as a prompt of kind "geolocation" with the single
         * resource "geolocation".
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            pendingPermissionPrompt = PendingPermissionPrompt(
                UUID.randomUUID().toString(), "geolocation", origin, listOf("geolocation"), geolocationCallback = callback
            )
            publishSnapshotUpdate()
        }
    }

    /**
     * The container of the live view, remembered by attachActiveTabTo. selectTab re-attaches to it
     * after a switch, and while it is null no attach is posted.
     */
    private var attachedContainer: ViewGroup? = null

    /** Runs the publishing of finished pages. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Used to post attach and tab runnables to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The open tabs by id, in opening order (main thread). */
    val tabs = LinkedHashMap<Int, BrowserTab>()
    /**
     * Null until the first tab opens, and again after close.
     */
    var activeTabId: Int? = null
    /**
     * Tab ids start at 1 and only go up, so a closed tab's id is not handed out again.
     */
    private var nextTabId = 1
    var pendingExternalOpen: PendingExternalOpen? = null
    var pendingPermissionPrompt: PendingPermissionPrompt? = null

    /** Goes up at each change of the session, for whoever mirrors it. */
    val snapshotVersion = MutableStateFlow(0L)

    /** The waiters of the tool's loads, by tab: each gets the published page's snapshot. */
    private val loadWaiters = HashMap<Int, CompletableDeferred<LoadSnapshot>>()

    /**
     * Null both when no id is set and when the id no longer names an open tab.
     */
    private val activeTab: BrowserTab?
        get() = activeTabId?.let { tabs[it] }

    /**
     * Follows the active tab's profile, or the default mobile profile when there is no tab, which
     * gives a width of 412.
     */
    val viewportWidth: Int
        get() = viewportDimensionsForProfile(activeTab?.userAgentProfile ?: DEFAULT_PROFILE).first

    val viewportHeight: Int
        get() = viewportDimensionsForProfile(activeTab?.userAgentProfile ?: DEFAULT_PROFILE).second

    /** Where fetched files, screenshots and cookie scripts go; the tool names them omnibot://browser/…. */
    private val artifactRoot = File(appContext.filesDir, "browser")

    /**
     * Every change the download manager reports also bumps the session version.
     */
    init {
        downloadManager.addListener(::publishSnapshotUpdate)
    }

    /**
     * update retries until its increment lands, so calls from the main thread, JavaScript bridge
     * threads and coroutines each add exactly one.
     */
    fun publishSnapshotUpdate() {
        snapshotVersion.update { it + 1 }
    }

    /**
     * The desktop profile gets 1280x800; every other profile gets 412x892.
     */
    fun viewportDimensionsForProfile(profile: BrowserUserAgentProfile): Pair<Int, Int> =
        if (profile == BrowserUserAgentProfile.CHROME_DESKTOP) 1280 to 800 else 412 to 892

    // ---- tabs (main thread) ----

    private fun openTab(profile: BrowserUserAgentProfile): BrowserTab {
        // The WebView is built on the wrapper rather than on appContext directly, so its context
        // can later be changed to the container's.
        val wrapper = MutableContextWrapper(appContext)
        val webView = WebView(wrapper)
        // The post-increment gives the first tab id 1 and the next tab id 2.
        val tab = BrowserTab(nextTabId++, wrapper, webView, profile)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = true
        // The profile is applied before the clients are set, so the first load already uses its
        // user agent.
        applyProfile(tab, profile)
        webView.webViewClient = BrowserTabClient(tab)
        webView.webChromeClient = BrowserTabChromeClient(tab)
        webView.setDownloadListener(BrowserUseEngineDownloadListener(this, tab))
        webView.addJavascriptInterface(BrowserDownloadBridge(tab), BrowserPageScripts.DOWNLOAD_BRIDGE)
        webView.addJavascriptInterface(BrowserUserscriptBridge(this, tab), BrowserPageScripts.USERSCRIPT_BRIDGE)
        tabs[tab.tabId] = tab
        // A newly opened tab becomes the active one at once.
        selectTab(tab.tabId)
        mainHandler.post(BrowserUseEngineRunnable(0, this, tab))
        return tab
    }

    /**
     * Makes the tab active and publishes the change. The view is re-attached only when a live
     * container exists, and that step is posted rather than run inline.
     */
    private fun selectTab(tabId: Int) {
        activeTabId = tabId
        if (attachedContainer != null) mainHandler.post(AttachActiveTabRunnable())
        publishSnapshotUpdate()
    }

    private fun applyProfile(tab: BrowserTab, profile: BrowserUserAgentProfile) {
        tab.userAgentProfile = profile
        val desktop = profile == BrowserUserAgentProfile.CHROME_DESKTOP
        // An empty agent string is passed as null, which makes WebSettings use the system default
        // user agent.
        tab.webView.settings.userAgentString = profile.userAgentString.ifEmpty { null }
        // Only the desktop profile lays pages out on a wide viewport zoomed out to fit.
        tab.webView.settings.useWideViewPort = desktop
        tab.webView.settings.loadWithOverviewMode = desktop
    }

    /** The tab with that id, else the active tab; the tool's first call opens one. */
    private fun resolveTab(tabId: Int?, open: Boolean = true): BrowserTab {
        // An explicit id must name an open tab, or an IllegalArgumentException is thrown; the
        // active tab is not used as a fallback.
        tabId?.let { id -> return requireNotNull(tabs[id]) { "标签页不存在：$id" } }
        // With no active tab, the tool's calls open a default-profile tab. The host's calls pass
        // open = false and get an IllegalStateException instead.
        return activeTab ?: if (open) openTab(DEFAULT_PROFILE) else error("没有打开的标签页")
    }

    /** Shows the active tab in the container (the live view), taking it from where it was. */
    fun attachActiveTabTo(container: ViewGroup, parentContext: Context) {
        // With no active tab nothing happens, not even remembering the container.
        val tab = activeTab ?: return
        attachedContainer = container
        // Other tabs' WebViews are taken out of this container first, so only the active one stays
        // visible.
        tabs.values.filter { it !== tab && it.webView.parent === container }.forEach { container.removeView(it.webView) }
        // Already shown here, so nothing else needs to change.
        if (tab.webView.parent === container) return
        (tab.webView.parent as? ViewGroup)?.removeView(tab.webView)
        // The WebView is detached from any earlier parent before its base context is switched to
        // the container's and it is added at full size.
        tab.contextWrapper.baseContext = parentContext
        container.addView(tab.webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Ends the session: every tab's WebView is destroyed (main thread). */
    fun close() {
        // The scope is cancelled first, so pending publishes stop before their WebViews are
        // destroyed.
        scope.cancel()
        // The values are copied to a list before the loop, so clearing the map afterwards does not
        // disturb it.
        tabs.values.toList().forEach { tab ->
            (tab.webView.parent as? ViewGroup)?.removeView(tab.webView)
            tab.webView.destroy()
        }
        tabs.clear()
        activeTabId = null
    }

    // ---- pages ----

    /**
     * The URL the browser opens for the model's or the user's text: http(s) (a bare host gets https://),
     * about:blank, or omnibot://browser/… (the browser's own files).
     */
    private fun resolveNavigationTarget(raw: String): String {
        val text = raw.trim()
        if (text == "about:blank") return text
        if (text.startsWith(ARTIFACT_URI)) {
            val file = File(artifactRoot, text.removePrefix(ARTIFACT_URI)).canonicalFile
            require(file.path.startsWith(artifactRoot.canonicalPath + File.separator)) { "浏览器资源路径无效：$raw" }
            return Uri.fromFile(file).toString()
        }
        return BrowserUrlNormalizer.normalizeHttpUrl(text)
            ?: BrowserUrlNormalizer.normalizeHttpUrl("https://$text").takeIf { "://" !in text && ' ' !in text }
            ?: throw IllegalArgumentException("浏览器只支持 http(s) 页面和 omnibot://browser/ 资源：$raw")
    }

    /**
     * Starts a load on the main thread and waits until the page is published, or until a download took
     * the page's place; past the timeout the tab's state as it is comes back with an error.
     */
    private suspend fun loadAndAwait(tab: BrowserTab, start: suspend CoroutineScope.() -> Any?): LoadSnapshot {
        // Each call makes its own waiter, which onPageFinished later hands to the publisher.
        val waiter = CompletableDeferred<LoadSnapshot>()
        // Download ids taken before the load, so that any id seen later marks a download this load
        // started.
        val downloadsBefore = hostStore.listDownloads().map { it.id }.toSet()
        withContext(Dispatchers.Main) {
            start()
            // The waiter is registered in the same main-thread block as the start. onPageFinished
            // also runs on the main thread, so it cannot fire between the two steps and miss the
            // waiter.
            loadWaiters[tab.tabId] = waiter
        }
        return withTimeoutOrNull(NAVIGATION_TIMEOUT_MS) {
            while (!waiter.isCompleted) {
                // The check runs every 100 ms. A new download ends the wait with no error, and the
                // waiter is removed so a later finish does not publish to it.
                if (hostStore.listDownloads().any { it.id !in downloadsBefore }) {
                    withContext(Dispatchers.Main) { loadWaiters.remove(tab.tabId) }
                    return@withTimeoutOrNull LoadSnapshot(tab.currentUrl, tab.title, null)
                }
                delay(100)
            }
            // Reached once the publisher has completed the waiter. The whole wait is capped at
            // NAVIGATION_TIMEOUT_MS, 30 s, after which the tab's current URL and title come back
            // with the timeout error.
            waiter.await()
        } ?: LoadSnapshot(tab.currentUrl, tab.title, "页面加载超时")
    }

    private suspend fun navigate(tab: BrowserTab, url: String): LoadSnapshot {
        // The same URL while not loading returns at once, with no new load, marked as reused and
        // carrying the tab's last error.
        if (tab.currentUrl == url && !tab.isLoading) return LoadSnapshot(url, tab.title, tab.lastError, reusedExistingPage = true)
        return loadAndAwait(tab) { tab.webView.loadUrl(url) }
    }

    /** Runs a script in the tab's page and gives its JSON value (the WebView answers on the main thread). */
    private suspend fun evaluate(tab: BrowserTab, script: String, timeoutMs: Long): String? = withTimeout(timeoutMs) {
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation ->
                tab.webView.evaluateJavascript(script) { value -> if (continuation.isActive) continuation.resume(value) }
            }
        }
    }

    /** The risk check's kind ("captcha", "verification", "rate_limited") or null, kept on the tab. */
    suspend fun inspectPageRiskChallenge(tab: BrowserTab): String? {
        // Waits at most HELPER_SCRIPT_TIMEOUT_MS, 1.5 s; a timeout is thrown from evaluate and
        // leaves the tab's flags unchanged.
        val value = evaluate(tab, BrowserPageScripts.riskChallenge, HELPER_SCRIPT_TIMEOUT_MS)
        // Only a non-blank JSON string counts as a kind. null, numbers, objects and unparsable
        // values all clear the verdict.
        val kind = (value?.let { parseJsonValue(it) } as? String)?.takeIf { it.isNotBlank() }
        tab.riskChallengeDetected = kind != null
        tab.riskChallengeKind = kind
        // A detected challenge attaches the fixed takeover advice, and a clear page removes it.
        tab.recommendedNextAction = kind?.let { RISK_TAKEOVER_ACTION }
        return kind
    }

    /**
     * Injects once per page, because onPageStarted clears the flag on each new load.
     */
    suspend fun injectDownloadHelperIfNeeded(tab: BrowserTab) {
        if (tab.downloadHelperInjected) return
        evaluate(tab, BrowserPageScripts.downloadHelper, HELPER_SCRIPT_TIMEOUT_MS)
        // The flag is set only after evaluate returns, so a timed-out injection is tried again on
        // the next call.
        tab.downloadHelperInjected = true
    }

    /** Runs each enabled userscript whose @match/@include patterns take the page's URL (and no @exclude). */
    suspend fun injectUserscriptsIfNeeded(tab: BrowserTab) {
        if (tab.helpersInjected) return
        // A tab with no URL returns without setting the flag, so injection is tried again later.
        val url = tab.currentUrl ?: return
        // Scripts run one after another in the store's order, each under the 1.5 s helper timeout.
        // A timeout aborts the loop before the flag is set.
        for (script in hostStore.listUserscripts()) {
            if (script.enabled && userscriptApplies(script, url)) {
                evaluate(tab, BrowserPageScripts.userscript(script), HELPER_SCRIPT_TIMEOUT_MS)
            }
        }
        tab.helpersInjected = true
    }

    /** Whether the userscript with this id is one that injectUserscriptsIfNeeded runs on the tab's page. */
    internal fun runsUserscript(tab: BrowserTab, id: Long): Boolean {
        val url = tab.currentUrl ?: return false
        return hostStore.listUserscripts().any { it.id == id && it.enabled && userscriptApplies(it, url) }
    }

    private fun userscriptApplies(script: BrowserUserscriptRecord, url: String): Boolean {
        fun glob(pattern: String) = pattern == "<all_urls>" ||
            Regex(pattern.split("*").joinToString(".*") { Regex.escape(it) }).matches(url)
        // A script with no match or include patterns applies nowhere; one matching exclude vetoes
        // any number of matches.
        return (script.metadata.matches + script.metadata.includes).any(::glob) && script.metadata.excludes.none(::glob)
    }

    fun completePermissionGrant(prompt: PendingPermissionPrompt) {
        // A web request is granted every resource it asked for. Geolocation is allowed for the
        // origin without being retained.
        prompt.webPermissionRequest?.let { it.grant(it.resources) }
        prompt.geolocationCallback?.invoke(prompt.origin, true, false)
        // The pending field is cleared only when it still holds this prompt, so answering an older
        // prompt leaves a newer one in place.
        if (pendingPermissionPrompt?.requestId == prompt.requestId) pendingPermissionPrompt = null
        publishSnapshotUpdate()
    }

    fun completePermissionDeny(prompt: PendingPermissionPrompt) {
        // Denial answers through the same handle a grant would use, and clears the field only when
        // it still holds this prompt.
        prompt.webPermissionRequest?.deny()
        prompt.geolocationCallback?.invoke(prompt.origin, false, false)
        if (pendingPermissionPrompt?.requestId == prompt.requestId) pendingPermissionPrompt = null
        publishSnapshotUpdate()
    }

    // ---- the browser_use tool ----

    internal suspend fun execute(request: BrowserUseRequest): BrowserUseOutcome = when (request.action) {
        BrowserUseAction.NAVIGATE -> {
            // The URL is resolved before the tab, so a rejected URL throws without opening a tab.
            val target = resolveNavigationTarget(request.url.orEmpty())
            val tab = withContext(Dispatchers.Main) { resolveTab(request.tabId) }
            // Only a download created at or after this moment, for exactly this URL, is taken as
            // caused by this navigation.
            val startedAt = System.currentTimeMillis()
            val loaded = navigate(tab, target)
            // A URL that answers with a file starts a download instead of opening a page.
            val download = hostStore.listDownloads().firstOrNull { it.url == target && it.createdAt >= startedAt }
            BrowserUseOutcome(
                download?.let { "已开始下载：${it.fileName}" } ?: loaded.errorMessage?.let { "页面加载失败：$it" } ?: "已打开：${tab.title ?: target}",
                tabPayload(tab) + loadPayload(loaded) + download?.let {
                    mapOf("download" to mapOf("id" to it.id, "fileName" to it.fileName, "status" to it.status, "filePath" to it.filePath))
                }.orEmpty()
            )
        }
        BrowserUseAction.GO_BACK, BrowserUseAction.GO_FORWARD -> {
            val tab = withContext(Dispatchers.Main) { resolveTab(request.tabId) }
            val back = request.action == BrowserUseAction.GO_BACK
            // The history step runs inside loadAndAwait, so the call waits for the resulting page
            // like a navigation does.
            val loaded = loadAndAwait(tab) { BrowserUseEngineHostGoBack2(tab, if (back) 0 else 7)(this) }
            BrowserUseOutcome("${if (back) "已后退到" else "已前进到"}：${tab.title ?: tab.currentUrl}", tabPayload(tab) + loadPayload(loaded))
        }
        BrowserUseAction.NEW_TAB -> {
            // A new tab inherits the active tab's profile, or the default one when no tab is open.
            val tab = withContext(Dispatchers.Main) { openTab(activeTab?.userAgentProfile ?: DEFAULT_PROFILE) }
            // A blank or missing URL leaves the tab empty, and the outcome then has no load
            // fields.
            val loaded = request.url?.takeIf { it.isNotBlank() }?.let { navigate(tab, resolveNavigationTarget(it)) }
            BrowserUseOutcome("已新建标签页 #${tab.tabId}", tabPayload(tab) + loaded?.let(::loadPayload).orEmpty() + tabsPayload())
        }
        BrowserUseAction.CLOSE_TAB -> {
            // open = false makes closing with no tab an error instead of opening one just to close
            // it.
            val tab = withContext(Dispatchers.Main) { resolveTab(request.tabId, open = false) }
            closeTab(tab)
            BrowserUseOutcome("已关闭标签页 #${tab.tabId}", mapOf("closedTabId" to tab.tabId) + tabsPayload())
        }
        // tabsPayload always builds "tabs" as a list, so the cast holds.
        BrowserUseAction.LIST_TABS -> tabsPayload().let { BrowserUseOutcome("共 ${(it["tabs"] as List<*>).size} 个标签页", it) }
        BrowserUseAction.SET_USER_AGENT -> setUserAgent(request)
        BrowserUseAction.SCREENSHOT -> screenshot(request)
        BrowserUseAction.FETCH -> fetch(request)
        BrowserUseAction.GET_COOKIES -> cookies(request)
        BrowserUseAction.SCROLL_AND_COLLECT -> scrollAndCollect(request)
        BrowserUseAction.WAIT_FOR_SELECTOR -> waitForSelector(request)
        else -> pageScript(request)
    }

    /**
     * Runs on the main thread and publishes after the tab step.
     */
    private suspend fun closeTab(tab: BrowserTab) = withContext(Dispatchers.Main) {
        BrowserUseEngineHostCloseTab2(this@BrowserUseEngine, tab, 0)(this)
        publishSnapshotUpdate()
    }

    private suspend fun setUserAgent(request: BrowserUseRequest): BrowserUseOutcome {
        // A missing profile throws IllegalArgumentException before any tab is touched.
        val profile = requireNotNull(request.userAgent)
        val tab = withContext(Dispatchers.Main) {
            resolveTab(request.tabId).also {
                applyProfile(it, profile)
                // The runnable runs inline here, unlike openTab, which posts it.
                BrowserUseEngineRunnable(0, this@BrowserUseEngine, it).run()
            }
        }
        // A loaded page is loaded again so that it sees the new agent.
        val loaded = if (BrowserUrlNormalizer.normalizeHttpUrl(tab.currentUrl) != null) {
            // about:blank and file pages are not reloaded and return no load fields.
            loadAndAwait(tab) { BrowserUseEngineHostGoBack2(tab, 8)(this) }
        } else null
        val (width, height) = viewportDimensionsForProfile(profile)
        return BrowserUseOutcome(
            "已切换 User-Agent：${profile.wireName}",
            tabPayload(tab) + loaded?.let(::loadPayload).orEmpty() + mapOf(
                "userAgent" to profile.userAgentString,
                "isDesktopMode" to (profile == BrowserUserAgentProfile.CHROME_DESKTOP),
                "viewportWidth" to width,
                "viewportHeight" to height
            )
        )
    }

    private suspend fun screenshot(request: BrowserUseRequest): BrowserUseOutcome {
        val tab = withContext(Dispatchers.Main) { resolveTab(request.tabId) }
        // The name carries the current millisecond time, so each capture has its own file.
        val file = artifactFile("screenshots", "screenshot_${System.currentTimeMillis()}.jpg")
        // The Ref holders let the main-thread capture hand back its size and image; they are read
        // after the withContext block returns.
        val width = Ref.IntRef()
        val height = Ref.IntRef()
        val image = Ref.ObjectRef<String?>()
        withContext(Dispatchers.Main) {
            val (vpWidth, vpHeight) = viewportDimensionsForProfile(tab.userAgentProfile)
            // The viewport comes from the tab's own profile, not the active tab's.
            captureScreenshot(tab, vpWidth, vpHeight, width, height, file, request, image)
        }
        val artifact = artifactPayload(file, "image/jpeg") + mapOf("width" to width.element, "height" to height.element)
        return BrowserUseOutcome(
            "已截取当前视口（${width.element}x${height.element}）",
            tabPayload(tab) + artifact,
            artifacts = listOf(artifact),
            imageDataUrl = image.element
        )
    }

    /** Downloads the URL (relative to the page) with the page's cookies, agent and referrer into an artifact. */
    private suspend fun fetch(request: BrowserUseRequest): BrowserUseOutcome {
        val tab = withContext(Dispatchers.Main) { resolveTab(request.tabId) }
        val raw = request.url.orEmpty().trim()
        val base = BrowserUrlNormalizer.normalizeHttpUrl(tab.currentUrl)
        val url = BrowserUrlNormalizer.normalizeHttpUrl(base?.let { runCatching { URI(it).resolve(raw).toString() }.getOrNull() } ?: raw)
            ?: throw IllegalArgumentException("fetch 只支持 http(s) 地址：$raw")
        // The headers are read on the main thread because they come from the tab's WebView
        // settings.
        val headers = withContext(Dispatchers.Main) { requestHeaders(tab, url) }
        return withContext(Dispatchers.IO) {
            val httpRequest = Request.Builder().url(url).apply { headers.forEach { (name, value) -> header(name, value) } }.build()
            OkHttpManager.client.newCall(httpRequest).execute().use { response ->
                check(response.isSuccessful) { "HTTP ${response.code}" }
                val mimeType = response.header("Content-Type")
                // The name is guessed from Content-Disposition, the URL and the MIME type, and
                // then sanitized.
                val name = sanitizeFileName(URLUtil.guessFileName(url, response.header("Content-Disposition"), mimeType))
                // The millisecond prefix keeps files with the same name apart.
                val file = artifactFile("fetch", "${System.currentTimeMillis()}_$name")
                // The body is streamed into the file without being held in memory whole.
                response.body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                val artifact = artifactPayload(file, mimeType) + mapOf("url" to url, "statusCode" to response.code, "size" to file.length())
                BrowserUseOutcome("已下载 $name（${file.length()} 字节）", artifact, artifacts = listOf(artifact))
            }
        }
    }

    /**
     * Cookie comes from CookieManager for the target URL, User-Agent from the tab's settings, and
     * Referer only when the tab is on an http(s) page; blank values are left out.
     */
    private fun requestHeaders(tab: BrowserTab, url: String): Map<String, String> = linkedMapOf<String, String>().apply {
        CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotBlank() }?.let { this["Cookie"] = it }
        tab.webView.settings.userAgentString?.takeIf { it.isNotBlank() }?.let { this["User-Agent"] = it }
        tab.currentUrl?.takeIf { BrowserUrlNormalizer.normalizeHttpUrl(it) != null }?.let { this["Referer"] = it }
    }

    /** The page's cookie names, and a shell script exporting the cookie header, agent and URL for reuse. */
    private suspend fun cookies(request: BrowserUseRequest): BrowserUseOutcome {
        val tab = withContext(Dispatchers.Main) { resolveTab(request.tabId) }
        // Defaults to the tab's current URL, or "" when there is none.
        val url = request.url?.takeIf { it.isNotBlank() } ?: tab.currentUrl.orEmpty()
        val headers = withContext(Dispatchers.Main) { requestHeaders(tab, url) }
        val cookie = headers["Cookie"].orEmpty()
        // "a=1; b=2" gives ["a", "b"]. An empty header splits into one blank piece, which the
        // filter drops, giving 0.
        val names = cookie.split(';').map { it.substringBefore('=').trim() }.filter { it.isNotEmpty() }
        // Wraps the value in single quotes and writes each inner quote as '\'' so a shell keeps it
        // literal; "it's" becomes 'it'\''s'.
        fun quote(value: String) = "'" + value.replace("'", "'\\''") + "'"
        val script = artifactFile("cookies", "cookies_${System.currentTimeMillis()}.env")
        // One export line each for the URL, the cookie header and the user agent; a missing agent
        // is written as ''.
        script.writeText(
            "export BROWSER_URL=${quote(url)}\nexport BROWSER_COOKIE=${quote(cookie)}\n" +
                "export BROWSER_USER_AGENT=${quote(headers["User-Agent"].orEmpty())}\n"
        )
        return BrowserUseOutcome(
            "当前页面有 ${names.size} 个 cookie",
            mapOf("url" to url, "cookieCount" to names.size, "cookieNames" to names, "envScript" to artifactPayload(script, "text/plain"))
        )
    }

    /**
     * Picks the page script for the action, runs it under PAGE_SCRIPT_TIMEOUT_MS, and returns its
     * parsed value as "result".
     */
    private suspend fun pageScript(request: BrowserUseRequest): BrowserUseOutcome {
        val tab = withContext(Dispatchers.Main) { resolveTab(request.tabId) }
        val script = when (request.action) {
            BrowserUseAction.CLICK -> BrowserPageScripts.click(request)
            BrowserUseAction.TYPE -> BrowserPageScripts.type(request)
            BrowserUseAction.HOVER -> BrowserPageScripts.hover(request)
            BrowserUseAction.GET_TEXT -> BrowserPageScripts.getText(request)
            BrowserUseAction.SCROLL -> BrowserPageScripts.scroll(request)
            BrowserUseAction.GET_PAGE_INFO -> BrowserPageScripts.pageInfo
            BrowserUseAction.EXECUTE_JS -> BrowserPageScripts.executeJs(request)
            BrowserUseAction.FIND_ELEMENTS -> BrowserPageScripts.findElements(request)
            BrowserUseAction.GET_READABLE -> BrowserPageScripts.readable
            BrowserUseAction.GET_BACKBONE -> BrowserPageScripts.backbone(request)
            BrowserUseAction.PRESS_KEY -> BrowserPageScripts.pressKey(request)
            else -> error("不支持的动作：${request.action.wireName}")
        }
        // Unparsable JSON becomes null rather than an error.
        val result = evaluate(tab, script, PAGE_SCRIPT_TIMEOUT_MS)?.let(::parseJsonValue)
        (result as? Map<*, *>)?.takeIf { it["ok"] == false }?.let { throw IllegalStateException(it["error"]?.toString()) }
        return BrowserUseOutcome("${request.toolTitle}：已完成", tabPayload(tab) + mapOf("result" to result))
    }

    private suspend fun scrollAndCollect(request: BrowserUseRequest): BrowserUseOutcome {
        val tab = withContext(Dispatchers.Main) { resolveTab(request.tabId) }
        // The set drops repeated items by their string form and keeps the order of first sight.
        val items = LinkedHashSet<String>()
        var scrolls = 0
        // A null or zero scrollCount runs no step and returns zero items.
        while (scrolls < (request.scrollCount ?: 0)) {
            val step = evaluate(tab, BrowserPageScripts.collectAndScroll(request), PAGE_SCRIPT_TIMEOUT_MS)?.let(::parseJsonValue) as? Map<*, *>
            (step?.get("items") as? List<*>)?.forEach { items += it.toString() }
            scrolls++
            if (step?.get("atBottom") == true) break
            // Each step waits SCROLL_SETTLE_MS, 700 ms, before the next collection.
            delay(SCROLL_SETTLE_MS)
        }
        return BrowserUseOutcome(
            "滚动 $scrolls 次，收集到 ${items.size} 项",
            tabPayload(tab) + mapOf("scrolls" to scrolls, "count" to items.size, "items" to items.toList())
        )
    }

    private suspend fun waitForSelector(request: BrowserUseRequest): BrowserUseOutcome {
        val tab = withContext(Dispatchers.Main) { resolveTab(request.tabId) }
        val selector = request.selector.orEmpty()
        // Defaults to PAGE_SCRIPT_TIMEOUT_MS, 15 s.
        val timeoutMs = request.timeoutMs ?: PAGE_SCRIPT_TIMEOUT_MS
        val deadline = System.currentTimeMillis() + timeoutMs
        var found = false
        while (!found && System.currentTimeMillis() < deadline) {
            // Each probe gets the time left, capped at 1.5 s and floored at 1 ms. With 2000 ms,
            // the first probe may take 1500 ms.
            val left = (deadline - System.currentTimeMillis()).coerceIn(1L, HELPER_SCRIPT_TIMEOUT_MS)
            // Only the JSON text "true" counts. A timeout or a script error counts as not found,
            // and the loop tries again after 250 ms.
            found = runCatching { evaluate(tab, BrowserPageScripts.selectorPresent(selector), left) == "true" }.getOrDefault(false)
            if (!found) delay(250)
        }
        return BrowserUseOutcome(
            if (found) "元素已出现：$selector" else "等待超时：$selector",
            tabPayload(tab) + mapOf("selector" to selector, "found" to found, "timeoutMs" to timeoutMs)
        )
    }

    /**
     * Creates the folder on demand under the artifact root.
     */
    private fun artifactFile(folder: String, name: String): File = File(File(artifactRoot, folder).apply { mkdirs() }, name)

    private fun artifactPayload(file: File, mimeType: String?): Map<String, Any?> = mapOf(
        "uri" to ARTIFACT_URI + file.relativeTo(artifactRoot).invariantSeparatorsPath,
        "path" to file.absolutePath,
        "mimeType" to mimeType
    )

    /**
     * The tab fields every tool outcome starts with, in a fixed key order.
     */
    private fun tabPayload(tab: BrowserTab): Map<String, Any?> = linkedMapOf(
        "tabId" to tab.tabId,
        "url" to tab.currentUrl,
        "title" to tab.title,
        "isLoading" to tab.isLoading,
        "userAgentProfile" to tab.userAgentProfile.wireName,
        "riskChallengeDetected" to tab.riskChallengeDetected,
        "riskChallengeKind" to tab.riskChallengeKind,
        "recommendedNextAction" to tab.recommendedNextAction
    )

    /**
     * throttleDelayMs comes from the snapshot, so it is 0 for every snapshot built in this class.
     */
    private fun loadPayload(loaded: LoadSnapshot): Map<String, Any?> = mapOf(
        "error" to loaded.errorMessage,
        "reusedExistingPage" to loaded.reusedExistingPage,
        "throttleDelayMs" to loaded.throttleDelayMs
    )

    /**
     * Reads the tab map on the main thread, where it is changed.
     */
    private suspend fun tabsPayload(): Map<String, Any?> = withContext(Dispatchers.Main) {
        mapOf("activeTabId" to activeTabId, "tabs" to tabs.values.map(::tabSummary))
    }

    /**
     * A short form of each tab, marking whether it is the active one.
     */
    private fun tabSummary(tab: BrowserTab): Map<String, Any?> = linkedMapOf(
        "tabId" to tab.tabId,
        "url" to tab.currentUrl,
        "title" to tab.title,
        "isLoading" to tab.isLoading,
        "active" to (tab.tabId == activeTabId),
        "userAgentProfile" to tab.userAgentProfile.wireName
    )

    // ---- the live session's host calls ----

    /**
     * A call of the live session's host (Flutter, web chat). The snapshot calls answer the snapshot, the
     * others act on the session and answer the snapshot after it; an unknown method is a NoSuchMethodError.
     */
    suspend fun handleHostCall(method: String, args: Map<String, Any?>): Any? {
        // Takes a number, truncated toward zero so 2.9 becomes 2, or a trimmed numeric string such
        // as " 3 "; anything else gives null.
        fun int(key: String) = (args[key] as? Number)?.toInt() ?: args[key]?.toString()?.trim()?.toIntOrNull()
        // Blank strings count as missing.
        fun text(key: String) = args[key]?.toString()?.takeIf { it.isNotBlank() }
        when (method) {
            "getSnapshot", "getLiveBrowserSessionSnapshot" -> return liveSessionSnapshot()
            "capturePreviewFrame" -> return capturePreviewFrame(int("maxWidth") ?: 960, int("quality") ?: 80)
            "installUserscript" -> return installUserscript(requireNotNull(text("source")) { "缺少 source" }, text("sourceUrl"))
            "hostNavigate" -> hostNavigate(text("url"), int("tabId"))
            "hostGoBack" -> hostGoBack(int("tabId"))
            "hostGoForward" -> hostGoForward(int("tabId"))
            "hostReload" -> hostReload(int("tabId"))
            "hostStopLoading" -> hostStopLoading(int("tabId"))
            "hostNewTab" -> hostNewTab(text("url"))
            "hostSelectTab" -> hostSelectTab(requireNotNull(int("tabId")) { "缺少 tabId" })
            "hostCloseTab" -> hostCloseTab(int("tabId"))
            "hostToggleDesktopMode" -> hostToggleDesktopMode(int("tabId"))
            "invokeUserscriptMenu" -> invokeUserscriptMenu(requireNotNull(text("commandId")) { "缺少 commandId" })
            else -> throw NoSuchMethodError(method)
        }
        return liveSessionSnapshot()
    }

    /**
     * Starts the load and returns without waiting for it. With no tab, resolveTab throws instead
     * of opening one.
     */
    suspend fun hostNavigate(url: String?, tabId: Int?) {
        val target = resolveNavigationTarget(requireNotNull(url) { "缺少 url" })
        withContext(Dispatchers.Main) { resolveTab(tabId, open = false).webView.loadUrl(target) }
    }

    suspend fun hostGoBack(tabId: Int?) {
        withContext(Dispatchers.Main) { BrowserUseEngineHostGoBack2(resolveTab(tabId, open = false), 0)(this) }
    }

    suspend fun hostGoForward(tabId: Int?) {
        withContext(Dispatchers.Main) { BrowserUseEngineHostGoBack2(resolveTab(tabId, open = false), 7)(this) }
    }

    suspend fun hostReload(tabId: Int?) {
        withContext(Dispatchers.Main) { BrowserUseEngineHostGoBack2(resolveTab(tabId, open = false), 8)(this) }
    }

    /**
     * Stopping may fire no page event, so the change is published here.
     */
    suspend fun hostStopLoading(tabId: Int?) {
        withContext(Dispatchers.Main) { BrowserUseEngineHostGoBack2(resolveTab(tabId, open = false), 2)(this) }
        publishSnapshotUpdate()
    }

    suspend fun hostNewTab(url: String?) {
        // The URL is resolved before the tab opens, so a rejected URL opens no tab.
        val target = url?.let(::resolveNavigationTarget)
        withContext(Dispatchers.Main) {
            val tab = openTab(activeTab?.userAgentProfile ?: DEFAULT_PROFILE)
            target?.let { tab.webView.loadUrl(it) }
        }
    }

    suspend fun hostSelectTab(tabId: Int) {
        withContext(Dispatchers.Main) { selectTab(resolveTab(tabId, open = false).tabId) }
    }

    suspend fun hostCloseTab(tabId: Int?) {
        closeTab(withContext(Dispatchers.Main) { resolveTab(tabId, open = false) })
    }

    /** Switches the tab between the desktop and the mobile agent, and loads its page again. */
    suspend fun hostToggleDesktopMode(tabId: Int?) {
        withContext(Dispatchers.Main) {
            val tab = resolveTab(tabId, open = false)
            val desktop = tab.userAgentProfile != BrowserUserAgentProfile.CHROME_DESKTOP
            applyProfile(tab, if (desktop) BrowserUserAgentProfile.CHROME_DESKTOP else BrowserUserAgentProfile.CHROME_MOBILE)
            BrowserUseEngineRunnable(0, this@BrowserUseEngine, tab).run()
            // Only http(s) pages reload; about:blank and file pages keep their content.
            if (BrowserUrlNormalizer.normalizeHttpUrl(tab.currentUrl) != null) tab.webView.reload()
            publishSnapshotUpdate()
        }
    }

    /** Runs the callback a userscript registered for the command on its page. */
    suspend fun invokeUserscriptMenu(commandId: String) {
        // Searches every tab, not only the active one, and takes the first tab whose page
        // registered the command.
        val tab = withContext(Dispatchers.Main) {
            tabs.values.firstOrNull { commandId in it.pageMenuCommands } ?: error("菜单命令不存在：$commandId")
        }
        evaluate(tab, BrowserPageScripts.invokeMenuCommand(commandId), PAGE_SCRIPT_TIMEOUT_MS)
    }

    /** Installs a userscript (see BrowserHostStore.installUserscript) and answers it with its metadata. */
    private fun installUserscript(source: String, sourceUrl: String?): Map<String, Any?> {
        val record = hostStore.installUserscript(source, sourceUrl)
        publishSnapshotUpdate()
        return userscriptPayload(record)
    }

    private suspend fun capturePreviewFrame(maxWidth: Int, quality: Int): Map<String, Any?> = withContext(Dispatchers.Main) {
        // With no active tab the answer is the unavailable snapshot for the current workspace
        // rather than a frame.
        val tab = activeTab ?: return@withContext unavailableSnapshot(currentWorkspace.id)
        val (width, height) = viewportDimensionsForProfile(tab.userAgentProfile)
        CaptureActivePreviewFrameLambda(this@BrowserUseEngine, tab, width, height, maxWidth, quality)(this)
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun liveSessionSnapshot(): Map<String, Any?> =
        withContext(Dispatchers.Main) { BrowserUseEngineLiveSessionSnapshot1(this@BrowserUseEngine, 0)(this) } as Map<String, Any?>

    /** The live session as the host shows it: the active tab, all tabs, and what the browser keeps. */
    fun liveSessionSnapshotOnMain(): Map<String, Any?> {
        val tab = activeTab
        val downloads = hostStore.listDownloads()
        // The history list is copied on the main thread together with the other tab reads.
        val backForward = tab?.webView?.copyBackForwardList()
        return linkedMapOf(
            "available" to (tab != null),
            "workspaceId" to currentWorkspace.id,
            "activeTabId" to tab?.tabId,
            "currentUrl" to (tab?.currentUrl ?: ""),
            "title" to (tab?.title ?: ""),
            "userAgentProfile" to tab?.userAgentProfile?.wireName,
            "canGoBack" to (tab?.webView?.canGoBack() == true),
            "canGoForward" to (tab?.webView?.canGoForward() == true),
            "isLoading" to (tab?.isLoading == true),
            "hasSslError" to (tab?.hasSslError == true),
            "isDesktopMode" to (tab?.userAgentProfile == BrowserUserAgentProfile.CHROME_DESKTOP),
            "riskChallengeDetected" to (tab?.riskChallengeDetected == true),
            "riskChallengeKind" to tab?.riskChallengeKind,
            "recommendedNextAction" to tab?.recommendedNextAction,
            "throttleDelayMs" to null,
            "tabs" to tabs.values.map(::tabSummary),
            "bookmarks" to hostStore.listBookmarks().map {
                mapOf("url" to it.url, "title" to it.title, "createdAt" to it.createdAt, "updatedAt" to it.updatedAt)
            },
            "history" to hostStore.listHistory().map { mapOf("url" to it.url, "title" to it.title, "visitedAt" to it.visitedAt) },
            "downloads" to downloads.map {
                mapOf(
                    "id" to it.id, "url" to it.url, "fileName" to it.fileName, "mimeType" to it.mimeType, "filePath" to it.filePath,
                    "status" to it.status, "downloadedBytes" to it.downloadedBytes, "totalBytes" to it.totalBytes,
                    "createdAt" to it.createdAt, "updatedAt" to it.updatedAt
                )
            },
            "downloadSummary" to linkedMapOf<String, Any?>("total" to downloads.size).apply {
                // Counts the four known statuses; a record with any other status appears only in
                // the total.
                listOf("queued", "running", "completed", "failed").forEach { status -> this[status] = downloads.count { it.status == status } }
            },
            "sessionHistory" to (0 until (backForward?.size ?: 0)).map { index ->
                val item = backForward!!.getItemAtIndex(index)
                mapOf("url" to item.url, "title" to item.title, "current" to (index == backForward.currentIndex))
            },
            "externalOpenPrompt" to pendingExternalOpen?.let { mapOf("requestId" to it.requestId, "title" to it.title, "target" to it.target) },
            "pendingDialog" to null,
            "permissionPrompt" to pendingPermissionPrompt?.let {
                mapOf("requestId" to it.requestId, "kind" to it.kind, "origin" to it.origin, "resources" to it.resources)
            },
            "userscriptSummary" to mapOf(
                "installedScripts" to hostStore.listUserscripts().map(::userscriptPayload),
                "currentPageMenuCommands" to tab?.pageMenuCommands?.values?.map {
                    mapOf("id" to it.id, "userscriptId" to it.userscriptId, "name" to it.name)
                }.orEmpty(),
                "pendingInstall" to null
            )
        )
    }

    /**
     * Every script's metadata as the session shows it; blockedGrants lists the grants the bridge
     * does not serve, for example GM_xmlhttpRequest.
     */
    private fun userscriptPayload(record: BrowserUserscriptRecord): Map<String, Any?> = with(record.metadata) {
        linkedMapOf(
            "id" to record.id,
            "name" to name,
            "description" to description,
            "version" to version,
            "matches" to matches,
            "includes" to includes,
            "excludes" to excludes,
            "runAt" to runAt,
            "grants" to grants,
            "blockedGrants" to grants.filter { it !in SUPPORTED_GRANTS },
            "updateUrl" to updateUrl,
            "downloadUrl" to downloadUrl,
            "sourceUrl" to record.sourceUrl,
            "enabled" to record.enabled,
            "createdAt" to record.createdAt,
            "updatedAt" to record.updatedAt
        )
    }

    companion object {
        /**
         * Used for the first tab and wherever no tab supplies a profile.
         */
        private val DEFAULT_PROFILE = BrowserUserAgentProfile.CHROME_MOBILE
        /**
         * Prefix of every artifact URI; resolveNavigationTarget maps it back under artifactRoot.
         */
        private const val ARTIFACT_URI = "omnibot://browser/"
        /**
         * Caps loadAndAwait's wait for a published page.
         */
        private const val NAVIGATION_TIMEOUT_MS = 30_000L
        private const val PAGE_SCRIPT_TIMEOUT_MS = 15_000L
        /**
         * Caps the helper scripts and each selector probe.
         */
        private const val HELPER_SCRIPT_TIMEOUT_MS = 1_500L
        private const val SCROLL_SETTLE_MS = 700L
        private const val RISK_TAKEOVER_ACTION = "停止自动交互和刷新，请用户在浏览器中手动完成验证后再继续"

        /** The GM_* functions the userscript bridge serves ("none" asks for nothing). */
        private val SUPPORTED_GRANTS = setOf(
            "none", "GM_getValue", "GM_setValue", "GM_deleteValue", "GM_listValues", "GM_log", "GM_registerMenuCommand"
        )

        /** Lays the WebView out at that size (at least 1x1) and gives the size it has. */
        fun layoutWebView(webView: WebView, width: Int, height: Int): Pair<Int, Int> {
            // A zero or negative size becomes 1, so the measure never asks for an empty view.
            val w = width.coerceAtLeast(1)
            val h = height.coerceAtLeast(1)
            // Measuring and layout run only when the size differs from the current one.
            if (webView.width != w || webView.height != h) {
                webView.measure(
                    View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
                )
                webView.layout(0, 0, w, h)
            }
            return w to h
        }

        /** A PNG data URL of the bitmap, scaled down to maxWidth when wider. */
        fun bitmapToDataUrl(bitmap: Bitmap, maxWidth: Int, quality: Int): String {
            // The image is scaled only when maxWidth is at least 1 and below the bitmap's width.
            // The height keeps the aspect ratio in long arithmetic: 1280x800 at maxWidth 960
            // becomes 960x600.
            val scaled = if (maxWidth in 1 until bitmap.width) {
                Bitmap.createScaledBitmap(bitmap, maxWidth, (bitmap.height.toLong() * maxWidth / bitmap.width).toInt().coerceAtLeast(1), true)
            } else bitmap
            val bytes = ByteArrayOutputStream().use { out ->
                scaled.compress(Bitmap.CompressFormat.PNG, quality, out)
                out.toByteArray()
            }
            // Only the scaled copy is recycled, so the caller's bitmap stays usable.
            if (scaled !== bitmap) scaled.recycle()
            return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        }

        /** Path separators, reserved and control characters become "_"; a blank name is "download". */
        fun sanitizeFileName(name: String): String =
            name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().trim('.').take(120).ifBlank { "download" }

        /** The live session's snapshot when there is no browser. */
        fun unavailableSnapshot(workspaceId: String): LinkedHashMap<String, Any?> = linkedMapOf(
            "available" to false,
            "workspaceId" to workspaceId,
            "activeTabId" to null,
            "currentUrl" to "",
            "title" to "",
            "userAgentProfile" to null,
            "canGoBack" to false,
            "canGoForward" to false,
            "isLoading" to false,
            "hasSslError" to false,
            "isDesktopMode" to false,
            "riskChallengeDetected" to false,
            "riskChallengeKind" to null,
            "recommendedNextAction" to null,
            "throttleDelayMs" to null,
            "tabs" to emptyList<Any?>(),
            "bookmarks" to emptyList<Any?>(),
            "history" to emptyList<Any?>(),
            "downloads" to emptyList<Any?>(),
            "downloadSummary" to emptyMap<String, Any?>(),
            "sessionHistory" to emptyList<Any?>(),
            "externalOpenPrompt" to null,
            "pendingDialog" to null,
            "permissionPrompt" to null,
            "userscriptSummary" to mapOf(
                "installedScripts" to emptyList<Any?>(),
                "currentPageMenuCommands" to emptyList<Any?>(),
                "pendingInstall" to null,
            ),
        )

        /** A page script's JSON value as plain values (maps, lists, strings, numbers, booleans). */
        private fun parseJsonValue(text: String): Any? = runCatching { plain(BrowserHostStore.json.parseToJsonElement(text)) }.getOrNull()

        /**
         * A string primitive keeps its content; any other primitive is tried as a boolean, then a
         * long, then a double. So "true" gives true, "3" gives 3L and "3.5" gives 3.5.
         */
        private fun plain(element: JsonElement): Any? = when (element) {
            JsonNull -> null
            is JsonPrimitive -> if (element.isString) element.content else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
            is JsonArray -> element.map(::plain)
            is JsonObject -> element.mapValues { plain(it.value) }
        }
    }
}
