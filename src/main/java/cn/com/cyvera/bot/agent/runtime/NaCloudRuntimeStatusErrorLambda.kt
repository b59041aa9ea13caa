/*
 * Runs one of three no-argument suspend jobs against a shared NaCloudRuntime: kind 0 asks for the
 * status, kind 1 lists entries, and kind 2 starts observing history changes. invoke goes through
 * create, so each run gets its own instance and label. Kind 2 connects, reads the revision from
 * the coroutine context, and hands observeNaHistoryChanges a kind-1 lister, a kind-0 event-stream
 * template and two sync callbacks.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package cn.com.cyvera.bot.agent.runtime

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function1

/**
 * Shared suspend lambda body.
 *
 * Kind 0 requests the runtime status, kind 1 lists entries, and kind 2 observes history
 * changes for the current connection revision.
 */
class NaCloudRuntimeStatusErrorLambda(
    private val runtime: NaCloudRuntime,
    completion: Continuation<Any?>?,
    private val kind: Int,
) : SuspendLambda(1, completion),
    Function1<Continuation<Any?>, Any?> {
    /**
     * Set to 0 before the first step and 1 after the first suspending call. Kind 2 also uses 2
     * once the observer has been started.
     */
    private var label = 0

    /**
     * Any kind other than 0 or 1 maps to 2, matching the else branch of invokeSuspend.
     */
    override fun create(completion: Continuation<*>): Continuation<Unit> {
        return when (kind) {
            0 -> NaCloudRuntimeStatusErrorLambda(runtime, completion as Continuation<Any?>, 0)
            1 -> NaCloudRuntimeStatusErrorLambda(runtime, completion as Continuation<Any?>, 1)
            else -> NaCloudRuntimeStatusErrorLambda(runtime, completion as Continuation<Any?>, 2)
        }
    }

    /**
     * Building a new instance keeps concurrent or repeated invocations from sharing label.
     */
    override fun invoke(p1: Continuation<Any?>): Any? =
        (create(p1) as NaCloudRuntimeStatusErrorLambda).invokeSuspend(Result.success(Unit))

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (kind) {
            0 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        label = 1
                        // The result of request is returned as is. If it is COROUTINE_SUSPENDED,
                        // label 1 makes the resume hand back the response.
                        return runtime.request("GET", "/api/status", continuation = this)
                    }

                    1 -> return result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }

            1 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        label = 1
                        // Same pattern as kind 0, with list called with true.
                        return runtime.list(true, this)
                    }

                    1 -> return result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }

            else -> {
                val connectionResult: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        label = 1
                        // The connection is obtained first because both the event template and the
                        // callbacks need it.
                        connectionResult = NaCloudRuntime.connection(this)
                        if (connectionResult === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    // After a suspended connection call, the connection arrives through result.
                    1 -> connectionResult = result.getOrThrow()
                    // Resumed once observation ends. A failure is rethrown, otherwise the job
                    // completes with Unit.
                    2 -> {
                        result.getOrThrow()
                        return Unit
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val connection = connectionResult as NaCloudConnection
                // The !! throws if the coroutine context has no ConnectionRevision element, so
                // kind 2 must run inside a coroutine that carries one.
                val revision = context[NaCloudRuntime.ConnectionRevision.Key]!!.value
                label = 2
                // The two lambdas are created with a null completion because they act as
                // templates. Their invoke methods build bound copies for each call, so they can be
                // invoked repeatedly.
                if (observeNaHistoryChanges(
                        NaCloudRuntimeStatusErrorLambda(runtime, null, 1),
                        NaCloudRuntimeRestartHistorySyncLambda(connection, runtime, null, 0),
                        NaCloudRuntimeSyncCallback(runtime, connection, revision, 1),
                        NaCloudRuntimeSyncCallback(runtime, connection, revision, 2),
                        250L,
                        1_000L,
                        this,
                    ) === COROUTINE_SUSPENDED
                ) {
                    return COROUTINE_SUSPENDED
                }
                return Unit
            }
        }
    }
}
