@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.tool.handlers

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ClipboardWriteContinuation(
    val handler: FileToolHandler,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var text: String? = null
    var label = 0
    /**
     * The text argument is null here; this object, with label's sign bit set, is the only state
     * passed back in.
     */
    public override fun invokeSuspend(result: Result<Any?>) = handler.clipboardWrite(null, this.also { this.result = result; label = label or Int.MIN_VALUE })
}
