/*
 * Resumes engine.injectDownloadHelperIfNeeded. result keeps the outcome and label gets
 * Int.MIN_VALUE OR-ed in, so its low bits survive. The call then repeats with null and itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class BrowserUseEngineInjectDownloadHelperIfNeeded1(
    private val engine: BrowserUseEngine,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return engine.injectDownloadHelperIfNeeded(null, this)
    }

    /**
     * tab starts null and is carried on this object.
     */
    var tab: BrowserUseEngine.BrowserTab? = null
    var result: Any? = null
    var label: Int = 0
}
