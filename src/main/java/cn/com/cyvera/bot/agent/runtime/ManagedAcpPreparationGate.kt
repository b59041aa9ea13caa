/*
 * Runs one managed Harness preparation at a time: a second caller fails immediately instead of
 * waiting. The holder's agent id is kept only while the lock is held, so the rejection message can
 * name who is running.
 */
package cn.com.cyvera.bot.agent.runtime

import kotlinx.coroutines.sync.Mutex

/** Allows only one managed Harness preparation to run at a time; others fail fast. */
class ManagedAcpPreparationGate {
    companion object {
        val shared = ManagedAcpPreparationGate()
    }

    private val mutex = Mutex()

    @Volatile
    private var ownerAgentId: String? = null

    suspend fun <T> run(
        ownerAgentId: String,
        block: suspend () -> T,
    ): T {
        if (!mutex.tryLock()) {
            // The id can be null just after another caller locks or just before it releases, hence
            // the fallback.
            val owner = this.ownerAgentId ?: "another Harness"
            throw ManagedAcpPreparationInProgressException(
                "Harness preparation is already running for $owner. Wait for that installation to finish before starting another unprepared Harness."
            )
        }
        this.ownerAgentId = ownerAgentId
        try {
            return block()
        } finally {
            this.ownerAgentId = null
            mutex.unlock()
        }
    }
}
