/*
 * Deletes legacy ACP stream events from the agent conversation history and logs how many were
 * removed; any failure is caught and logged as an error instead of being thrown.
 */
package cn.com.cyvera.bot

import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.agent.AgentConversationHistoryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cleanLegacyAcpStreamEvents(app: App) {
    runCatching {
        val repo = AgentConversationHistoryRepository(app)
        // Only the repository call runs on the IO dispatcher, so the caller's thread is not
        // blocked while the removal runs.
        withContext(Dispatchers.IO) {
            repo.removeLegacyAcpStreamEvents()
        }
    }.onSuccess { removed ->
        if (removed > 0) {
            OmniLog.i("AppStartup", "Removed $removed legacy ACP stream events from history")
        }
    }.onFailure { e ->
        OmniLog.e("AppStartup", "Legacy ACP stream-event cleanup failed: ${e.message}")
    }
}
