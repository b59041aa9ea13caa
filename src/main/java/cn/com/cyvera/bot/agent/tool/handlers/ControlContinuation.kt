@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.tool.handlers

import cn.com.cyvera.bot.agent.AgentCallback

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ControlContinuation(
    val handler: FileToolHandler,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var enabled = false
    var label = 0
    var callback: AgentCallback? = null
    var target: String? = null
    var args: String? = null
    /**
     * All three leading arguments are null; enabled, target, args and callback are carried only in
     * the fields above.
     */
    public override fun invokeSuspend(result: Result<Any?>) = handler.control(null, null, null, this.also { this.result = result; label = label or Int.MIN_VALUE })
}
