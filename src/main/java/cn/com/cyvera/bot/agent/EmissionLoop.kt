package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.util.OmniLog

/**
 * Serialized emission: consumes jobs from a Channel and executes them
 * one at a time, guarded against individual emission failures.
 */
class EmissionLoop(
    private val channel: kotlinx.coroutines.channels.Channel<suspend () -> Unit>,
) {
    suspend fun run() {
        // Jobs run strictly one at a time in channel order; a failing job is logged and the loop
        // continues until the channel closes.
        for (job in channel) {
            runCatching { job.invoke() }
                .onFailure { e ->
                    OmniLog.e("HttpAgentLlmClient", "stream emission failed: ${e.message}")
                }
        }
    }
}
