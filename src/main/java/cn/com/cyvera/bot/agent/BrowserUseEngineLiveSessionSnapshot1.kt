/*
 * Runs one of two tasks as a coroutine body over a CoroutineScope, picked by classId. Id 0 returns
 * the value of engine.liveSessionSnapshotOnMain(), and any other id clears the page menu commands
 * on every tab. invoke makes a fresh copy through create and runs it once with a Unit success.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class BrowserUseEngineLiveSessionSnapshot1(
    private val engine: BrowserUseEngine,
    continuation: Continuation<Any?>?,
    private val classId: Int
) : SuspendLambda(2, continuation), Function2<CoroutineScope, Continuation<Any?>, Any?> {

    override fun create(value: Any?, continuation: Continuation<*>): Continuation<Unit> {
        val completion = continuation as Continuation<Any?>
        return BrowserUseEngineLiveSessionSnapshot1(engine, completion, classId)
    }

    /**
     * For classId 0 the body's value goes back to the caller; other ids return Unit.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? {
        when (classId) {
            0 -> {
                return (create(p1, p2) as BrowserUseEngineLiveSessionSnapshot1)
                    .invokeSuspend(Result.success(kotlin.Unit))
            }

            else -> {
                (create(p1, p2) as BrowserUseEngineLiveSessionSnapshot1).invokeSuspend(Result.success(kotlin.Unit))
                return kotlin.Unit
            }
        }
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        when (classId) {
            0 -> {
                return engine.liveSessionSnapshotOnMain()
            }

            else -> {
                // This walks every tab in engine.tabs, not only the active one, and empties each
                // list. With no tabs, nothing happens.
                for (tab in engine.tabs.values) {
                    tab.pageMenuCommands.clear()
                }
                return kotlin.Unit
            }
        }
    }
}
