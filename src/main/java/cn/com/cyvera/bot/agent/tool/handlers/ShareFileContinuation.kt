@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.tool.handlers

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ShareFileContinuation(
    val handler: FileToolHandler,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    var download: PhoneDownload? = null
    /**
     * Both leading arguments are null; download is held in this object between the steps of
     * shareFile.
     */
    public override fun invokeSuspend(result: Result<Any?>) = handler.shareFile(null, null, this.also { this.result = result; label = label or Int.MIN_VALUE })
}
