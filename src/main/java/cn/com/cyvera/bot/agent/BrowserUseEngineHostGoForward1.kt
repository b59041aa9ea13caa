/*
 * Resumes engine.hostGoForward: it keeps the outcome in result and sets the top bit of label
 * without losing its low bits, so 0 becomes Int.MIN_VALUE. It then calls the method with null and
 * itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class BrowserUseEngineHostGoForward1(
    private val engine: BrowserUseEngine,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return engine.hostGoForward(null, this)
    }

    var result: Any? = null
    var label: Int = 0
}
