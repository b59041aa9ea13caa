@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.tool.handlers

import androidx.emoji2.text.MetadataRepo

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class PermissionRequiredResultContinuation(
    val repo: MetadataRepo,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    var items: List<*>? = null
    /**
     * Re-enters repo.permissionRequiredResult with both leading arguments null; items is the list
     * held between steps.
     */
    public override fun invokeSuspend(result: Result<Any?>) = repo.permissionRequiredResult(null, null, this.also { this.result = result; label = label or Int.MIN_VALUE })
}
