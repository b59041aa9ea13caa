/*
 * Suspend helpers that wait for a coroutine Job to finish; the nullable variant returns
 * immediately when there is no Job.
 */
package cn.com.cyvera.bot.voice

import kotlinx.coroutines.Job

internal suspend fun Job?.ensureProcessorJoin(): Unit {
    if (this@ensureProcessorJoin == null) {
        return
    }
    join()
}

internal suspend fun Job.joinPrevious(): Unit {
    join()
}

internal suspend fun Job.joinPreviousAndConfirm(): Boolean {
    join()
    return true
}
