/*
 * Runs archive, unarchive or rename on a thread with the given canonical arguments, and passes
 * each result map through withAcpSessionId before returning it.
 */
package cn.com.cyvera.bot.agent.runtime

internal suspend fun LocalAcpRuntime.prepareRequestArchiveWithSession(
    canonicalArgs: Map<String, Any?>
): Map<String, Any?> {
    // The true flag selects archiving. The unarchive variant below passes false to the same
    // archiveThread call.
    return withAcpSessionId(
        archiveThread(
            canonicalArgs,
            true
        )
    )
}

internal suspend fun LocalAcpRuntime.prepareRequestUnarchiveWithSession(
    canonicalArgs: Map<String, Any?>
): Map<String, Any?> {
    return withAcpSessionId(
        archiveThread(
            canonicalArgs,
            false
        )
    )
}

internal suspend fun LocalAcpRuntime.prepareRequestSetThreadNameWithSession(
    canonicalArgs: Map<String, Any?>
): Map<String, Any?> {
    return withAcpSessionId(
        setThreadName(canonicalArgs)
    )
}
