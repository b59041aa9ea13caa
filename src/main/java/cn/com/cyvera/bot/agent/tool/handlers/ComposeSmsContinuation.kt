@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.tool.handlers

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ComposeSmsContinuation(
    val handler: FileToolHandler,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    /**
     * Passes null for the first argument; the stored result and flagged label are what reach
     * composeSms.
     */
    public override fun invokeSuspend(result: Result<Any?>) = handler.composeSms(null, this.also { this.result = result; label = label or Int.MIN_VALUE })
}
