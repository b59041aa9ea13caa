@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.runtime

import kotlin.coroutines.jvm.internal.ContinuationImpl

// Holds the state of NaCloudRuntime.resolveSession across suspension points.
private class ResolveSessionContinuation(
    private val runtime: NaCloudRuntime,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0
    var spilledMap: Map<String, Any?>? = null
    var spilledNullableLong: Long? = null
    var spilledLong: Long = 0
    var spilledAccess: NaConversationAccess? = null
    var spilledFirstString: String? = null
    var spilledSecondString: String? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // The sign bit flags resumption while the low bits keep the step number.
        label = label or Int.MIN_VALUE
        // resolveSession is re-entered with a null first argument.
        return runtime.resolveSession(null, this)
    }
}
