@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.tool.handlers

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class OpenCaptureContinuation(
    val handler: FileToolHandler,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    var value: String? = null
    /**
     * Both leading arguments are null; value stays in this object, and label keeps its step under
     * the sign bit.
     */
    public override fun invokeSuspend(result: Result<Any?>) = handler.openCapture(null, null, this.also { this.result = result; label = label or Int.MIN_VALUE })
}
