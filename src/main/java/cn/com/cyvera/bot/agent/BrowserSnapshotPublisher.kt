/*
 * Finishes a page load by waiting briefly, checking the tab for a risk challenge and injecting the
 * download helper and userscripts only when no challenge is found. It then rewrites the stored
 * history with this visit first, updates the stored title, publishes a snapshot update and
 * resolves the optional waiting deferred with the tab's URL, title and last error. The challenge
 * check and both injections run inside runCatching, so a failed check gives null and counts as no
 * challenge, and injection still runs.
 */
package cn.com.cyvera.bot.agent

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.ListSerializer

/**
 * After a page load, checks for a risk challenge, injects helper scripts when
 * there is none, records the page in history and publishes the snapshot.
 */
class BrowserSnapshotPublisher(
    private val engine: BrowserUseEngine,
    private val client: BrowserUseEngine.BrowserTabClient,
    private val support: CompletableDeferred<BrowserUseEngine.LoadSnapshot>?,
) {
    suspend fun publish() {
        val tab = client.tab
        delay(600)
        val riskChallenge = runCatching { engine.inspectPageRiskChallenge(tab) }.getOrNull()
        if (riskChallenge == null) {
            runCatching { engine.injectDownloadHelperIfNeeded(tab) }
            runCatching { engine.injectUserscriptsIfNeeded(tab) }
        }
        val hostStore = engine.hostStore
        val normalizedUrl = BrowserUrlNormalizer.normalizeHttpUrl(tab.currentUrl)
        // Only URLs accepted by normalizeHttpUrl reach history; on null the title update, publish
        // and deferred completion still run.
        if (normalizedUrl != null) {
            val visitedAt = hostStore.clock()
            // A null or blank title falls back to the normalized URL, so a title of "  " is stored
            // as the URL itself.
            val historyTitle = (tab.title?.trim() ?: "").ifBlank { normalizedUrl }
            // Newest visit first; an earlier entry for the same URL is dropped.
            val history = buildList {
                add(BrowserHistoryRecord(visitedAt = visitedAt, url = normalizedUrl, title = historyTitle))
                addAll(hostStore.listHistory().filter { it.url != normalizedUrl })
            }
            hostStore.keyValueStore.putString(
                hostStore.scopedKey("history_json"),
                BrowserHostStore.json.encodeToString(ListSerializer(BrowserHistoryRecord.serializer()), history),
            )
        }
        engine.hostStore.updateTitle(tab.currentUrl, tab.title)
        engine.publishSnapshotUpdate()
        support?.let {
            // Completing only an active deferred leaves one that is already completed or cancelled
            // untouched.
            if (it.isActive) {
                it.complete(
                    BrowserUseEngine.LoadSnapshot(
                        url = tab.currentUrl,
                        title = tab.title,
                        errorMessage = tab.lastError,
                    ),
                )
            }
        }
    }
}
