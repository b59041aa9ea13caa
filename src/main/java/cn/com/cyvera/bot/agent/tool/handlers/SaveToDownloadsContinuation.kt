@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.tool.handlers

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class SaveToDownloadsContinuation(
    val handler: FileToolHandler,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    /**
     * Both leading arguments are null; only the stored result and flagged label reach
     * saveToDownloads.
     */
    public override fun invokeSuspend(result: Result<Any?>) = handler.saveToDownloads(null, null, this.also { this.result = result; label = label or Int.MIN_VALUE })
}
