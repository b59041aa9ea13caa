@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.tool.handlers

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class SubagentExecuteContinuation(
    val handler: FileToolHandler,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    var toolName: String? = null
    var summary: String? = null
    var index = 0
    /**
     * Same execute entry as the phone and privileged paths; toolName, summary and index are
     * carried here, not as arguments.
     */
    public override fun invokeSuspend(result: Result<Any?>) = handler.execute(null, null, null, null, null, null, this.also { this.result = result; label = label or Int.MIN_VALUE })
}
