/*
 * Continuation for engine.hostNewTab. On resumption it stores the outcome and ORs Int.MIN_VALUE
 * into label, so label 2 reads -2147483646, then passes null plus itself back.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class BrowserUseEngineHostNewTab1(
    private val engine: BrowserUseEngine,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return engine.hostNewTab(null, this)
    }

    var url: String? = null
    var result: Any? = null
    var label: Int = 0
}
