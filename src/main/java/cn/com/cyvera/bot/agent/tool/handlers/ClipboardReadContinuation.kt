@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.tool.handlers

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ClipboardReadContinuation(
    val handler: FileToolHandler,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    /**
     * Sets only the sign bit of label and keeps its step number, so 2 becomes Int.MIN_VALUE + 2.
     */
    public override fun invokeSuspend(result: Result<Any?>) = handler.clipboardRead(this.also { this.result = result; label = label or Int.MIN_VALUE })
}
