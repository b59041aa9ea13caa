/*
 * Carries runtime.withConnection through its suspensions. block, triple, flag0 and flag1 keep the
 * values that call needs after it resumes, and label and result mark the step and its outcome.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.runtime

import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.SuspendLambda

/** Continuation state of [NaCloudRuntime.withConnection], holding the values kept across suspensions. */
class NaCloudRuntimeWithConnectionContinuation(
    @JvmField val runtime: NaCloudRuntime,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    @JvmField
    var block: SuspendLambda? = null

    @JvmField
    var triple: Triple<*, *, *>? = null

    @JvmField
    var flag0 = false

    @JvmField
    var flag1 = false

    @JvmField
    var label = 0

    @JvmField
    var result: Result<Any?> = Result.success(null)

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // The result has to be in place before re-entering, since withConnection reads it from
        // this object.
        this.result = result
        // The high bit marks a resumption of an existing state machine.
        label = label or Int.MIN_VALUE
        // The literal false, false and null arguments are passed on every resume. This object goes
        // in as the continuation.
        return runtime.withConnection(false, false, null, this)
    }
}
