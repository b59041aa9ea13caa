package cn.com.cyvera.bot.agent

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class DoStreamTurnOnceContinuation(
    private val client: HttpAgentLlmClient,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var label = 0
    var result: Result<Any?>? = null
    var packedArgs = 0L
    var packedFlags = false
    var savedAny: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Flags label with the sign bit, then re-enters doStreamTurnOnce with this object as its
        // continuation.
        label = label or Int.MIN_VALUE
        return client.doStreamTurnOnce(
            null,
            null,
            null,
            null,
            null,
            null,
            false,
            this
        )
    }
}
