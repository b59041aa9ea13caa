/*
 * Continuation for engine.hostNavigate, which is called again with two nulls and itself after
 * result is stored and label's top bit is set.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class BrowserUseEngineHostNavigate1(
    private val engine: BrowserUseEngine,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return engine.hostNavigate(null, null, this)
    }

    /**
     * url starts null and is held on this object; this class never writes it.
     */
    var url: String? = null
    var result: Any? = null
    var label: Int = 0
}
