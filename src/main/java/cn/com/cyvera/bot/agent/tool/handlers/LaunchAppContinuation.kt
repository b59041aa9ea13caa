@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.tool.handlers

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class LaunchAppContinuation(
    val handler: FileToolHandler,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    var packageName: String? = null
    /**
     * The first argument is null; packageName is carried in this object between steps instead.
     */
    public override fun invokeSuspend(result: Result<Any?>) = handler.launchApp(null, this.also { this.result = result; label = label or Int.MIN_VALUE })
}
