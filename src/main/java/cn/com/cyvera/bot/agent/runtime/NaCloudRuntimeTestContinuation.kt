/*
 * Keeps the step and latest result of runtime.test across a suspension. Resuming re-enters
 * runtime.test with this object as its continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.runtime

import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Continuation state of [NaCloudRuntime.test]. */
class NaCloudRuntimeTestContinuation(
    @JvmField val runtime: NaCloudRuntime,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    @JvmField
    var label = 0

    @JvmField
    var result: Result<Any?> = Result.success(null)

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // The result is saved first, so the re-entered call sees the outcome of the step that
        // suspended.
        this.result = result
        // The high bit marks a resumption of an existing state machine.
        label = label or Int.MIN_VALUE
        return runtime.test(this)
    }
}
