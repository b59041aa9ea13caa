/*
 * Reacts to emitted values in one of three ways, chosen by kind. Kind 0 and the fallback kind keep
 * the last generation in a shared Ref.LongRef and act only when it changes. On a change, kind 0
 * drops stale managed prompts, clears cached status and restarts history sync on the runtime,
 * while the fallback disables notification delivery for the app. Kind 6 writes realtime events to
 * a Writer as server-sent-event frames.
 */
package cn.com.cyvera.bot.agent.runtime

import cn.com.cyvera.bot.App
import cn.com.cyvera.bot.mcp.WebChatRoutes
import cn.com.cyvera.bot.webchat.ConversationDomainService
import cn.com.cyvera.bot.webchat.RealtimeEvent
import java.io.Writer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Several flow collectors share this class; kind selects which one runs: 0 follows the account's
// session generation for the cloud runtime, 6 writes web-chat realtime events, any other follows it
// for the notifications. Kinds 1-5 were camera2-pipe, Compose ripple and WorkManager bodies of their
// libraries' own, left out (README).
internal class NaCloudRuntimeCollector(
    private val kind: Int,
    private val previous: Any?,
    private val thisRef: Any?
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
            // A boxed Long is used as is; any other Number is widened, so Int 3 becomes 3L.
            val generation = value as? Long
                ?: (value as Number).toLong()
val connection = thisRef as NaCloudRuntime
val latest = previous as Ref.LongRef
            if (generation != latest.element) {
                    // The keys are collected into a list first, so removing entries afterwards
                    // does not disturb the filter.
                    val dropped =
                connection.promptOwners.entries
                    .filter { it.value.managed && it.value.generation != generation }
                    .map { it.key }
                dropped.forEach { sessionKey ->
                    connection.prompts.remove(sessionKey)?.cancel()
                    connection.promptInputs.remove(sessionKey)
                    connection.promptOwners.remove(sessionKey)
                }
                connection.cachedStatus = emptyMap()
                connection.restartHistorySync()
            }
            latest.element = generation
        }
            6 -> emitRealtimeEvent(value as RealtimeEvent)
            else -> {
            val generation = value as? Long
                ?: (value as Number).toLong()
val application = thisRef as App
                val latest = previous as Ref.LongRef
                if (generation != latest.element) {
                    val settings = NaNotificationStore(application).read()
                    if (settings.enabled && !settings.development) NaNotificationDelivery.disable(application)
                }
                latest.element = generation
            }
        }
    }

    private suspend fun emitRealtimeEvent(next: RealtimeEvent) {
        val sender = thisRef as Writer
        val conversationId = (next.data["conversationId"] as? Number)?.toLong()
        // Events without a numeric conversationId are always written; those with one are skipped
        // if naAccess denies reading.
        if (conversationId != null && !(previous as ConversationDomainService).naAccess.canRead(conversationId)) return
        // Each frame is id, event and JSON data lines ended by a blank line, then flushed to reach
        // the client at once.
        sender.write("id: ${next.id}\n")
        sender.write("event: ${next.event}\n")
        sender.write("data: ${WebChatRoutes.gson.toJson(next.data)}\n\n")
        sender.flush()
    }
}
