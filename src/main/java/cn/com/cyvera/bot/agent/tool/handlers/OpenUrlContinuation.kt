@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.tool.handlers

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class OpenUrlContinuation(
    val handler: FileToolHandler,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    var url: String? = null
    /**
     * The first argument is null; url is carried in this object across the resumed call.
     */
    public override fun invokeSuspend(result: Result<Any?>) = handler.openUrl(null, this.also { this.result = result; label = label or Int.MIN_VALUE })
}
