/*
 * Resumes engine.hostGoBack: it stores the outcome in result and sets label's top bit while
 * keeping its low bits, so 1 becomes -2147483647. It then re-enters the method with null and
 * itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class BrowserUseEngineHostGoBack1(
    private val engine: BrowserUseEngine,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return engine.hostGoBack(null, this)
    }

    var result: Any? = null
    var label: Int = 0
}
