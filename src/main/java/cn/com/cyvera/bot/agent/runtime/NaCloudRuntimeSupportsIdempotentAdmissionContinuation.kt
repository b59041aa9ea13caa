/*
 * Keeps the step and latest result of runtime.supportsIdempotentAdmission across a suspension.
 * Resuming calls that method again and passes this object as its continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.runtime

import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Continuation state of [NaCloudRuntime.supportsIdempotentAdmission]. */
class NaCloudRuntimeSupportsIdempotentAdmissionContinuation(
    @JvmField val runtime: NaCloudRuntime,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    @JvmField
    var label = 0

    @JvmField
    var result: Result<Any?> = Result.success(null)

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // The result must be stored before the call below, because the re-entered method reads it
        // from here.
        this.result = result
        // The high bit marks a resumption of an existing state machine.
        label = label or Int.MIN_VALUE
        return runtime.supportsIdempotentAdmission(this)
    }
}
