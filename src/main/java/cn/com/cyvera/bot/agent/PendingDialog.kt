/*
 * Holds one JavaScript dialog waiting for an answer, with the WebView result object used to reply.
 */
package cn.com.cyvera.bot.agent

import android.webkit.JsPromptResult
import android.webkit.JsResult

data class PendingDialog(
    val requestId: String,
    val type: String,
    val message: String,
    val url: String?,
    val defaultValue: String? = null,
    val jsResult: JsResult? = null,
    val jsPromptResult: JsPromptResult? = null
)
