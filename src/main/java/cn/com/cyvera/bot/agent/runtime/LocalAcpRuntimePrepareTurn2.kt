/*
 * Builds the response for a turn that is already recorded, flagged as deduplicated.
 */
package cn.com.cyvera.bot.agent.runtime

internal suspend fun LocalAcpRuntime.prepareTurnKnownRecord(
    threadId: String,
    known: AcpTurnRecord
): Map<String, Any?> {
    val binding = bindingRepository.getBindingByThreadId(threadId)
    val terminalResult = known.terminal
    // Null entries are filtered out, so an unfinished turn with no terminal result yields only
    // threadId, turnId, deduplicated, completed=false and, if a binding exists, conversationId.
    return linkedMapOf(
        "threadId" to threadId,
        "turnId" to known.turnId,
        "conversationId" to binding?.conversationId,
        "deduplicated" to true,
        "completed" to (terminalResult != null),
        "status" to terminalResult?.status,
        "error" to terminalResult?.error
    ).filterValues { it != null }
}
