/*
 * Keeps the step and latest result of runtime.status while it is suspended. When resumed, it
 * re-enters runtime.status with itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.runtime

import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Continuation state of [NaCloudRuntime.status]. */
class NaCloudRuntimeStatusContinuation(
    @JvmField val runtime: NaCloudRuntime,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    @JvmField
    var label = 0

    @JvmField
    var result: Result<Any?> = Result.success(null)

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // The result is stored before re-entering, so the resumed call can read it from this
        // object.
        this.result = result
        // The high bit marks a resumption of an existing state machine.
        label = label or Int.MIN_VALUE
        return runtime.status(this)
    }
}
