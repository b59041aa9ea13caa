package cn.com.cyvera.bot.agent.runtime

import cn.com.cyvera.baselib.account.OmniAccount
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

// NaCloudRuntime's connection loop (the account session watch and the status long-poll) and the
// routing of its notification and file-delete requests.

internal suspend fun NaCloudRuntime.watchSessionGeneration() {
    val sessionGeneration = OmniAccount.repository().sessionGeneration
    // Seeded with the current value so a first collected value equal to it does not stop the
    // connection; only later changes do.
    var last = sessionGeneration.value
    sessionGeneration.collect { generation ->
        if (generation != last) {
            last = generation
            // The session changed; drop the connection bound to the old one.
            sessionScope.launch { stopAndMarkDisconnected() }
        }
    }
}

/**
 * Keeps the connection running: reconnects right away when it ends,
 * and waits 3 seconds before retrying after a failure.
 */
internal suspend fun NaCloudRuntime.retryConnectionStatus() {
    while (true) {
        // The success path skips delay, which is the only other cancellation check, so without
        // this a cancelled loop could keep reconnecting.
        currentCoroutineContext().ensureActive()
        try {
            withConnection { baseUrl, accessToken, _ ->
                requestStatus(baseUrl, accessToken, "GET", "/api/connection/status")
            }
            continue
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Retry after a pause.
        }
        currentCoroutineContext().ensureActive()
        delay(3_000)
    }
}

// ================================================================
// Request routing
// ================================================================

internal suspend fun NaCloudRuntime.handleNotification(args: Map<String, Any?>): Any? {
    return notificationRequest(args)
}

internal suspend fun NaCloudRuntime.handleDelete(args: Map<String, Any?>) {
    request("DELETE", "/api/files/uploads", args)
}
