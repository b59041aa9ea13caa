/*
 * Resumes engine.hostReload by saving the outcome in result and setting only the sign bit of
 * label. It then calls the method with null and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class BrowserUseEngineHostReload1(
    private val engine: BrowserUseEngine,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return engine.hostReload(null, this)
    }

    var result: Any? = null
    var label: Int = 0
}
