/*
 * Resumes engine.hostStopLoading: the outcome goes into result and label gains its top bit, so 3
 * becomes -2147483645. The method is then re-entered with null and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class BrowserUseEngineHostStopLoading1(
    private val engine: BrowserUseEngine,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return engine.hostStopLoading(null, this)
    }

    var result: Any? = null
    var label: Int = 0
}
