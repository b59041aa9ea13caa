/*
 * Streams server-sent events from a connection's events endpoint, or follows one press gesture
 * into a MutableState. The kind value picks the branch. invoke copies its arguments into a fresh
 * instance, storing a revision or packed offset in value and a callback or press scope in payload,
 * then starts invokeSuspend on that copy. label records where a suspended run resumes: 0 before
 * the first step, 1 after the single suspending call, and anything else throws.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package cn.com.cyvera.bot.agent.runtime

import androidx.compose.foundation.gestures.PressGestureScopeImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3
import okhttp3.Request

/**
 * Shared suspend lambda body.
 *
 * Kinds 0 and 1 stream server-sent events after a given revision from a [NaCloudConnection];
 * kind 2 handles a press gesture, reporting the press position and then the release outcome
 * into a [MutableState] through the given [CoroutineScope].
 */
class NaCloudRuntimeRestartHistorySyncLambda(
    private val owner: Any?,
    private val target: Any?,
    completion: Continuation<Any?>?,
    private val kind: Int,
) : SuspendLambda(3, completion),
    Function3<Any?, Any?, Any?, Any?> {
    /**
     * Holds the revision number for kinds 0 and 1, and the packed Offset for kind 2.
     */
    private var value: Long = 0L
    /**
     * Holds the event callback for kinds 0 and 1, and the PressGestureScopeImpl for kind 2.
     */
    private var payload: Any? = null
    private var label = 0

    /**
     * This instance only serves as a template. Every call builds a new instance bound to the
     * continuation in p3, so the same receiver can be invoked many times without runs sharing
     * label or payload.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (kind) {
            0, 1 -> {
                val created = NaCloudRuntimeRestartHistorySyncLambda(
                    owner as NaCloudConnection,
                    target as NaCloudRuntime,
                    p3 as Continuation<Any?>?,
                    kind,
                )
                // Casting to Number accepts both Int and Long revisions. For example, 42 becomes
                // 42L and later yields the query after=42.
                created.value = (p1 as Number).toLong()
                created.payload = p2 as Function1<Any?, Any?>?
                created.invokeSuspend(Result.success(Unit))
            }

            else -> {
                val created = NaCloudRuntimeRestartHistorySyncLambda(
                    owner as CoroutineScope,
                    target as MutableState<Any?>,
                    p3 as Continuation<Any?>?,
                    2,
                )
                created.payload = p1 as PressGestureScopeImpl
                // packedValue puts both coordinates into one Long. That raw Long, not an Offset,
                // is what kind 2 later writes into the state.
                created.value = (p2 as Offset).packedValue
                created.invokeSuspend(Result.success(Unit))
            }
        }
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (kind) {
            0 -> {
                val after = value
                val onEvent = payload as Function1<Any?, Any?>?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // For revision 42 the request goes to apiBaseUrl followed by
                        // /api/events?after=42, asking for an event stream.
                        val request = Request.Builder()
                            .url("${(owner as NaCloudConnection).apiBaseUrl}/api/events?after=$after")
                            .header("Accept", "text/event-stream")
                            .build()
                        val connection = owner as NaCloudConnection
                        val eventClient = (target as NaCloudRuntime).eventClient
                        // The wrapper lets a null callback silently drop events instead of
                        // failing.
                        val handler = { event: Any? -> onEvent?.invoke(event) }
                        // payload is cleared before suspending, so after this point the callback
                        // is reachable only through handler.
                        payload = null
                        value = after
                        // label must be set before execute runs, so that a later resume enters
                        // branch 1 and not the request-building step again.
                        label = 1
                        // When execute finishes without suspending, its return value is ignored
                        // and control falls through to return Unit.
                        if (connection.execute(eventClient, request, false, handler, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    // On resume the only job is to rethrow a failure. A successful stream result
                    // is discarded.
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            // Kind 1 runs the same steps as kind 0, reading owner once up front.
            1 -> {
                val connection = owner as NaCloudConnection
                val after = value
                val onEvent = payload as Function1<Any?, Any?>?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val request = Request.Builder()
                            .url("${connection.apiBaseUrl}/api/events?after=$after")
                            .header("Accept", "text/event-stream")
                            .build()
                        val eventClient = (target as NaCloudRuntime).eventClient
                        val handler = { event: Any? -> onEvent?.invoke(event) }
                        payload = null
                        value = after
                        label = 1
                        if (connection.execute(eventClient, request, false, handler, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            else -> {
                val state = target as MutableState<Any?>
                val scope = owner as CoroutineScope
                val released: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val pressScope = payload as PressGestureScopeImpl
                        val position = value
                        // The position is written from a separately launched coroutine. The write
                        // therefore happens when scope dispatches it, not before tryAwaitRelease
                        // starts.
                        scope.launch { state.value = position }
                        label = 1
                        // tryAwaitRelease gives true when the pointer is released and false when
                        // the gesture is canceled.
                        released = suspend { pressScope.tryAwaitRelease() }
                            .startCoroutineUninterceptedOrReturn(this)
                        if (released === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    // When resumed after suspending, the release Boolean arrives through result,
                    // and a failure is rethrown here.
                    1 -> released = result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val releasedInside = released as Boolean
                // The state therefore holds the packed Long during the press and the Boolean
                // outcome afterwards.
                scope.launch { state.value = releasedInside }
                return Unit
            }
        }
    }
}
