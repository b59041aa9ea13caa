package cn.com.cyvera.bot.agent.runtime

import kotlinx.coroutines.currentCoroutineContext

/*
 * Plain suspend code for the three jobs the shrinker merged into one suspend lambda: the cloud's
 * status, the synced conversation list, and the observation of the cloud's history.
 */

/** The cloud agent's status (GET /api/status). */
internal suspend fun NaCloudRuntime.requestCloudStatus(): Map<String, Any?> =
    @Suppress("UNCHECKED_CAST")
    (request("GET", "/api/status") as Map<String, Any?>)

/**
 * Follows the cloud's history for the current connection: it lists (and syncs) the conversations,
 * tells Flutter the list changed, then streams history events from the listed cursor; any history
 * event lists again. It must run in a coroutine that carries the connection's ConnectionRevision.
 */
internal suspend fun NaCloudRuntime.observeHistory() {
    // The connection is obtained first because both the event stream and the callbacks need it.
    val connection = connection()
    val revision = currentCoroutineContext()[NaCloudRuntime.ConnectionRevision.Key]!!.value
    observeNaHistoryChanges(
        { list(true) },
        { after, _ -> connection.openNaEvents(this, after) { event -> event["type"] !in naHistoryEventTypes } },
        NaCloudRuntimeCallback(1, this, connection, revision),
        NaCloudRuntimeCallback(2, this, connection, revision),
        250L,
        1_000L,
    )
}
