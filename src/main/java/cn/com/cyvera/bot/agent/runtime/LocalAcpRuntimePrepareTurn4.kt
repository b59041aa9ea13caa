/*
 * Runs a turn job alongside an exit watcher, then returns the thread, turn and conversation ids
 * merged with the completion map, with null values removed.
 */
package cn.com.cyvera.bot.agent.runtime

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun LocalAcpRuntime.prepareTurnWatch(
    exitWatcher: Job,
    job: Job,
    threadId: String,
    turnId: String,
    completion: CompletableDeferred<Map<String, Any?>>
): Map<String, Any?> {
    exitWatcher.start()
    job.start()
    job.join()
    // The exit watcher is only needed while the turn job is running.
    exitWatcher.cancelAndJoin()
    val binding = bindingRepository.getBindingByThreadId(threadId)
    return linkedMapOf<String, Any?>(
        "threadId" to threadId,
        "turnId" to turnId,
        "conversationId" to binding?.conversationId
    ).apply {
        // Completion entries are put last, so they override the id keys when the same key appears
        // in both.
        putAll(completion.await())
    }.filterValues { it != null }
}
