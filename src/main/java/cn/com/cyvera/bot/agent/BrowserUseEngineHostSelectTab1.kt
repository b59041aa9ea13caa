/*
 * Continuation for engine.hostSelectTab. It records the outcome and sets label's sign bit before
 * re-entering the method with null and itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class BrowserUseEngineHostSelectTab1(
    private val engine: BrowserUseEngine,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return engine.hostSelectTab(null, this)
    }

    /**
     * tabId starts at 0 and is carried on this object.
     */
    var tabId: Int = 0
    var result: Any? = null
    var label: Int = 0
}
