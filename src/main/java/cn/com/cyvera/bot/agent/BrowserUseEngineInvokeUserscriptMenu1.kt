/*
 * Continuation for engine.invokeUserscriptMenu. On resumption it records result, ORs Int.MIN_VALUE
 * into label, and re-enters that method with null and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class BrowserUseEngineInvokeUserscriptMenu1(
    private val engine: BrowserUseEngine,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return engine.invokeUserscriptMenu(null, this)
    }

    var result: Any? = null
    var label: Int = 0
}
