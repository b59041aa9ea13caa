/*
 * Continuation for engine.injectUserscriptsIfNeeded. On resumption it saves the outcome, sets
 * label's top bit and calls the method again with null and itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class BrowserUseEngineInjectUserscriptsIfNeeded1(
    private val engine: BrowserUseEngine,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return engine.injectUserscriptsIfNeeded(null, this)
    }

    /**
     * tab, url and iterator all start null and sit on this object; this class reads none of them.
     */
    var tab: BrowserUseEngine.BrowserTab? = null
    var url: String? = null
    var iterator: Iterator<*>? = null
    var result: Any? = null
    var label: Int = 0
}
