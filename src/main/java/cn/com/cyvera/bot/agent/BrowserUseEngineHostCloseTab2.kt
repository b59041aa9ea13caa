/*
 * Closes one tab as a coroutine body over a CoroutineScope. invoke builds a fresh copy through
 * create and runs it once with a Unit success. The body updates the engine's shared tabs map and
 * activeTabId, then tears down the tab's WebView.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent

import android.view.ViewGroup
import kotlin.collections.lastOrNull
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class BrowserUseEngineHostCloseTab2(
    private val engine: BrowserUseEngine,
    private val tab: BrowserUseEngine.BrowserTab,
    continuation: Continuation<Any?>?,
    private val classId: Int
) : SuspendLambda(2, continuation), Function2<CoroutineScope, Continuation<Any?>, Any?> {

    override fun create(value: Any?, continuation: Continuation<*>): Continuation<Unit> {
        val completion = continuation as Continuation<Any?>
        val instance = BrowserUseEngineHostCloseTab2(engine, tab, completion, classId)
        instance.scope = value
        return instance
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? {
        val completion = p2
        return (create(p1, completion) as BrowserUseEngineHostCloseTab2).invokeSuspend(Result.success(kotlin.Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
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

    var scope: Any? = null
}
