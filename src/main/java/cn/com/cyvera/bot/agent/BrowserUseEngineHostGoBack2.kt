/*
 * Runs one of sixteen actions on a single tab's WebView as a coroutine body (on the main thread),
 * chosen by classId. The actions are stepping back or forward (checked or not), asking whether
 * either step is possible, reloading, stopping the load, or emptying the tab's pageMenuCommands.
 * The body runs straight through without pausing.
 */
package cn.com.cyvera.bot.agent

import kotlinx.coroutines.CoroutineScope

internal class BrowserUseEngineHostGoBack2(
    private val tab: BrowserUseEngine.BrowserTab,
    private val classId: Int
) : suspend (CoroutineScope) -> Any? {

    /**
     * Cases 3, 6, 13 and 14 return the body's Boolean answer, and every other id returns Unit. An
     * exception thrown by the body, as in cases 0 and 7, passes out uncaught.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (classId) {
            0 -> {
                // This is the checked back step. With history it steps back and yields Unit; with
                // none, error() throws an IllegalStateException carrying the message below.
                return if (tab.webView.canGoBack()) {
                    tab.webView.goBack()
                    kotlin.Unit
                } else {
                    error("当前页面无法后退")
                }
            }

            1 -> {
                // Case 1 steps back without checking canGoBack first, unlike case 0.
                tab.webView.goBack()
                return kotlin.Unit
            }

            2 -> {
                // Loading is stopped before isLoading is cleared, so the flag reads false only
                // after the view has been told to stop. Cases 5, 9, 12 and any unlisted id do the
                // same.
                tab.webView.stopLoading()
                tab.isLoading = false
                return kotlin.Unit
            }

            3 -> {
                // This returns a Boolean rather than Unit, and invoke passes it through for
                // classId 3; for example, it returns true when an earlier page exists.
                return tab.webView.canGoBack()
            }

            4 -> {
                // This is a forward step with no canGoForward check, unlike case 7.
                tab.webView.goForward()
                return kotlin.Unit
            }

            5 -> {
                tab.webView.stopLoading()
                tab.isLoading = false
                return kotlin.Unit
            }

            6 -> {
                return tab.webView.canGoForward()
            }

            7 -> {
                // This is the checked forward step, mirroring case 0: it throws an
                // IllegalStateException when there is no forward history.
                return if (tab.webView.canGoForward()) {
                    tab.webView.goForward()
                    kotlin.Unit
                } else {
                    error("当前页面无法前进")
                }
            }

            8 -> {
                // This only reloads, and isLoading is left as it is.
                tab.webView.reload()
                return kotlin.Unit
            }

            9 -> {
                tab.webView.stopLoading()
                tab.isLoading = false
                return kotlin.Unit
            }

            10 -> {
                // This empties the tab's pageMenuCommands; case 11 does the same.
                tab.pageMenuCommands.clear()
                return kotlin.Unit
            }

            11 -> {
                tab.pageMenuCommands.clear()
                return kotlin.Unit
            }

            12 -> {
                tab.webView.stopLoading()
                tab.isLoading = false
                return kotlin.Unit
            }

            13 -> {
                return tab.webView.canGoBack()
            }

            14 -> {
                return tab.webView.canGoForward()
            }

            else -> {
                // Any id outside 0 to 14, such as -1 or 15, lands here and stops loading.
                tab.webView.stopLoading()
                tab.isLoading = false
                return kotlin.Unit
            }
        }
    }
}
