@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.tool.handlers

import androidx.emoji2.text.MetadataRepo

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ReportToolProgressContinuation(
    val repo: MetadataRepo,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    /**
     * Five null arguments; label's sign bit is set so its step survives, for example 3 becomes
     * Int.MIN_VALUE + 3.
     */
    public override fun invokeSuspend(result: Result<Any?>) = repo.reportToolProgress(null, null, null, null, null, this.also { this.result = result; label = label or Int.MIN_VALUE })
}
