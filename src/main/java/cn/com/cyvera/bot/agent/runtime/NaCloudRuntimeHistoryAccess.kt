package cn.com.cyvera.bot.agent.runtime

// Bodies the shrinker merged here: the cloud runtime's thread lookup, the root-access probe and a
// legacy-history clear. Its camera2-pipe and Compose bodies were those libraries' own, left out (README).

import cn.com.cyvera.baselib.database.AgentSessionBinding
import cn.com.cyvera.baselib.privileged.RootAccessController
import cn.com.cyvera.baselib.privileged.RootAccessStatus
import cn.com.cyvera.bot.agent.AgentConversationHistoryRepository
import cn.com.cyvera.bot.agent.deleteConversationEntries
import cn.com.cyvera.bot.agent.LegacyConversationHistory
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.cancellation.CancellationException

/** Resolves the thread id bound to a conversation, or null when no binding exists. */
fun historyAccessThreadId(runtime: NaCloudRuntime): suspend (Long) -> String? = { conversationId ->
    val binding: AgentSessionBinding? = runtime.bindings.getBindingByConversationId(conversationId)
    binding?.threadId
}

/** Probes root access and publishes the result if the probed generation is still current. */
fun probeRootAccess(
    controller: RootAccessController,
    generation: Long
): suspend CoroutineScope.() -> Unit = {
    val status: RootAccessStatus = try {
        controller.probe()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being recorded as
        // UNAVAILABLE.
        throw e
    } catch (e: Exception) {
        // Any other probe failure counts as UNAVAILABLE rather than propagating.
        RootAccessStatus.UNAVAILABLE
    }
    synchronized(controller.lock) {
        // A probe that finishes after root access was disabled or after a newer generation began
        // is dropped, so it cannot overwrite newer state.
        if (controller.snapshot.enabled && controller.snapshot.generation == generation) {
            // Only GRANTED stores true; every other status, including a failed probe, stores
            // false.
            controller.preferences.setPreviouslyGranted(status == RootAccessStatus.GRANTED)
            controller.mutableState.value = controller.snapshot.copy(status = status)
        }
    }
}

/**
 * Clears legacy history for this conversation under all four listed kinds.
 */
fun clearLegacyConversation(
    repository: AgentConversationHistoryRepository,
    conversationId: Long
): suspend CoroutineScope.() -> Unit = {
    val legacyHistory: LegacyConversationHistory = repository.legacyHistory
    legacyHistory.clear(
        conversationId,
        listOf("agent", "chat_only", "openclaw", "subagent"),
        { deleteConversationEntries(conversationId) }
    )
}
