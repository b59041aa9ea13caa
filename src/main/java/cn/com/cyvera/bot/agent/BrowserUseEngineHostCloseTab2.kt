/*
 * Closes one tab as a coroutine body over a CoroutineScope (run on the main thread). The body
 * updates the engine's shared tabs map and activeTabId, then tears down the tab's WebView.
 */
package cn.com.cyvera.bot.agent

import android.view.ViewGroup
import kotlin.collections.lastOrNull
import kotlinx.coroutines.CoroutineScope

internal class BrowserUseEngineHostCloseTab2(
    private val engine: BrowserUseEngine,
    private val tab: BrowserUseEngine.BrowserTab,
    private val classId: Int
) : suspend (CoroutineScope) -> Result<Unit> {

    override suspend fun invoke(scope: CoroutineScope): Result<Unit> {
        // Removal comes first so that the closed tab can't be picked below. If it was active, the
        // new active id is the last remaining key, or null when no tabs are left.
        engine.tabs.remove(tab.tabId)
        if (engine.activeTabId == tab.tabId) {
            engine.activeTabId = engine.tabs.keys.lastOrNull()
        }
        // Failures while detaching or destroying the WebView are returned as a Result
        return runCatching {
            // The view is taken out of its parent before it is stopped and destroyed. A view with
            // no ViewGroup parent skips that step.
            val webView = tab.webView
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.stopLoading()
            webView.destroy()
        }
    }
}
