@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.tool.handlers

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class PrivilegedConfirmationRequestContinuation(
    val reader: PhoneScreenReader,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    var barrier: Any? = null
    /**
     * Re-enters reader.request, not a FileToolHandler method; all six leading arguments are null
     * and barrier is held here.
     */
    public override fun invokeSuspend(result: Result<Any?>) = reader.request(null, null, null, null, null, null, this.also { this.result = result; label = label or Int.MIN_VALUE })
}
