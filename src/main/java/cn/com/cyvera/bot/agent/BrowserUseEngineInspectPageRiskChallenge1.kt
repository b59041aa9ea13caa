/*
 * Resumes engine.inspectPageRiskChallenge after saving the outcome in result and setting the top
 * bit of label (for example, 1 becomes -2147483647). It passes null and itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class BrowserUseEngineInspectPageRiskChallenge1(
    private val engine: BrowserUseEngine,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return engine.inspectPageRiskChallenge(null, this)
    }

    var tab: BrowserUseEngine.BrowserTab? = null
    var result: Any? = null
    var label: Int = 0
}
