@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.tool.handlers

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ShareTextContinuation(
    val handler: FileToolHandler,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    var text: String? = null
    /**
     * The first argument is null; text lives in this object, and label keeps its step under the
     * sign bit.
     */
    public override fun invokeSuspend(result: Result<Any?>) = handler.shareText(null, this.also { this.result = result; label = label or Int.MIN_VALUE })
}
