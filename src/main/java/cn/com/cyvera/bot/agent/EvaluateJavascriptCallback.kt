/*
 * Bridges WebView's evaluateJavascript callback to a suspended coroutine by resuming it with the
 * result string.
 */
package cn.com.cyvera.bot.agent

import android.webkit.ValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class EvaluateJavascriptCallback(private val continuation: CancellableContinuation<String>) :
    ValueCallback<String?> {
    override fun onReceiveValue(value: String?) {
        // The continuation may already have been cancelled or resumed
        if (continuation.isActive) {
            // A null result becomes the literal string "null".
            continuation.resume(if (value != null) value else "null")
        }
    }
}
