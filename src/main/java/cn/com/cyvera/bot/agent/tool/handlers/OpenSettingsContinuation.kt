@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.tool.handlers

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class OpenSettingsContinuation(
    val handler: FileToolHandler,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    /**
     * Sets label's sign bit without touching the step bits, then re-enters openSettings with this
     * object.
     */
    public override fun invokeSuspend(result: Result<Any?>) = handler.openSettings(null, this.also { this.result = result; label = label or Int.MIN_VALUE })
}
