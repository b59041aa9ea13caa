@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.tool.handlers

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ComposeEmailContinuation(
    val handler: FileToolHandler,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    /**
     * Stores the outcome, sets label's sign bit without losing its step, then calls composeEmail
     * again with itself.
     */
    public override fun invokeSuspend(result: Result<Any?>) = handler.composeEmail(null, this.also { this.result = result; label = label or Int.MIN_VALUE })
}
