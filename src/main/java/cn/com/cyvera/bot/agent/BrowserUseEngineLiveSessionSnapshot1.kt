/*
 * Runs one of two tasks as a coroutine body over a CoroutineScope (on the main thread), picked by
 * classId. Id 0 returns the value of engine.liveSessionSnapshotOnMain(), and any other id clears
 * the page menu commands on every tab.
 */
package cn.com.cyvera.bot.agent

import kotlinx.coroutines.CoroutineScope

internal class BrowserUseEngineLiveSessionSnapshot1(
    private val engine: BrowserUseEngine,
    private val classId: Int
) : suspend (CoroutineScope) -> Any? {

    /**
     * For classId 0 the body's value goes back to the caller; other ids return Unit.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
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
