package cn.com.cyvera.bot.agent

import android.content.Context
import android.widget.Toast

/** Collapsed Runnable lambdas, selected by classId */
class BrowserUseEngineRunnable(
    private val classId: Int,
    private val captured0: Any?,
    private val captured1: Any?
) : Runnable {
    override fun run() {
        // Any classId other than 0 is treated as a toast, so captured0 must then be a Context and
        // captured1 a String; a wrong type throws ClassCastException.
        when (classId) {
            0 -> { // lay the tab's web view out to the engine's viewport size
                val engine = captured0 as BrowserUseEngine
                val tab = captured1 as BrowserUseEngine.BrowserTab
                BrowserUseEngine.layoutWebView(tab.webView, engine.viewportWidth, engine.viewportHeight)
            }
            else -> { // show a short toast
                Toast.makeText(
                    (captured0 as Context).applicationContext,
                    captured1 as String,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
