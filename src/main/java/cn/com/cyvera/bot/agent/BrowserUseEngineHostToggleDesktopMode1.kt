/*
 * Continuation for engine.hostToggleDesktopMode, which is re-entered with null and itself once
 * result is stored and label's top bit is set.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class BrowserUseEngineHostToggleDesktopMode1(
    private val engine: BrowserUseEngine,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return engine.hostToggleDesktopMode(null, this)
    }

    /**
     * tab starts null; this class only declares it.
     */
    var tab: BrowserUseEngine.BrowserTab? = null
    var result: Any? = null
    var label: Int = 0
}
