/*
 * Turns Na run items into session/update events for one prompt turn. For every event,
 * AgentNotificationProjector records agent message ids and builds a PromptExecutionLambda over its
 * one shared NaPromptProjection. The lambda compares each item with the stored snapshots, derives
 * zero, one or two updates, and emits them one by one. Events must arrive in order, because each
 * text snapshot is diffed against the one before it.
 */
package cn.com.cyvera.bot.agent.runtime

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.ensureActive

internal class PromptExecutionLambda(
    private val helper: NaPromptProjection,
    private val context: CoroutineContext,
    private val connection: NaCloudConnection,
    private val runtime: NaCloudRuntime,
    private val conversationId: Long,
    private val sessionId: String,
    private val turnId: String
) : (Map<String, Any?>) -> Unit {

    /**
     * Items without an id produce no updates. Items of type agent_message or reasoning are diffed
     * as text, and every other type is treated as a tool item.
     */
    override fun invoke(item: Map<String, Any?>) {
        val textSnapshots = helper.textSnapshots
        val itemSnapshots = helper.itemSnapshots
        var updates: List<Map<String, Any?>> = emptyList()
        val id = item["id"]?.toString()
        if (id != null) {
            val type = item["type"]?.toString()
            if (type != "agent_message" && type != "reasoning") {
                // An item equal to its stored snapshot is a repeat and emits nothing.
                if (itemSnapshots[id] != item) {
                    // known is read before the snapshot is stored, so the first sighting of an id
                    // becomes tool_call and later changes become tool_call_update.
                    val known = itemSnapshots.containsKey(id)
                    itemSnapshots[id] = item.toMap()
                    // Any other status value, including a missing one, maps to in_progress.
                    val status = when (item["status"]) {
                        "completed" -> "completed"
                        "failed" -> "failed"
                        else -> "in_progress"
                    }
                    val kind = when (type) {
                        "command_execution" -> "execute"
                        "web_search" -> "search"
                        "file_change" -> "edit"
                        else -> "other"
                    }
                    // The first non-null field becomes the text content; when all are null,
                    // content is empty.
                    val output = item["aggregated_output"] ?: item["result"] ?: item["output"] ?: item["text"]
                    val content: List<Map<String, Any?>> = if (output != null) {
                        listOf(mapOf(
                            "type" to "content",
                            "content" to mapOf("type" to "text", "text" to output.toString())
                        ))
                    } else {
                        emptyList()
                    }
                    val update: Map<String, Any?> = mapOf(
                        "sessionUpdate" to (if (!known) "tool_call" else "tool_call_update"),
                        "toolCallId" to "${helper.toolCallPrefix}-$id",
                        "title" to (item["command"] ?: item["tool"] ?: type ?: "Tool"),
                        "kind" to kind,
                        "status" to status,
                        "rawInput" to item,
                        "content" to content
                    )
                    // A tool first seen already finished is reported as started, then updated
                    updates = if (!known && status in setOf("completed", "failed")) {
                        // For example, a new item already marked completed emits tool_call with
                        // status in_progress, followed by tool_call_update with status completed.
                        listOf(
                            update + ("status" to "in_progress"),
                            update + ("sessionUpdate" to "tool_call_update")
                        )
                    } else {
                        listOf(update)
                    }
                }
            } else {
                // Missing text counts as an empty string, so an item without text emits nothing
                // until text appears.
                val text = item["text"]?.toString() ?: ""
                val previous = textSnapshots[id] ?: ""
                if (text != previous) {
                    // Text items arrive as cumulative snapshots; only the new suffix is sent
                    if (!text.startsWith(previous)) {
                        throw IllegalStateException("Na text snapshot changed after visible output")
                    }
                    // The snapshot is only replaced after the prefix check passes, so an item that
                    // throws leaves the previous text in place.
                    textSnapshots[id] = text
                    // For example, a previous "Hel" and a new "Hello" emit a chunk containing
                    // "lo". agent_message items become message chunks and reasoning items become
                    // thought chunks.
                    updates = listOf(mapOf(
                        "sessionUpdate" to (if (type == "agent_message") "agent_message_chunk" else "agent_thought_chunk"),
                        "messageId" to id,
                        "content" to mapOf("type" to "text", "text" to text.substring(previous.length))
                    ))
                }
            }
        }
        // Before each emit, ensureActive throws if the coroutine was cancelled. The generation
        // check runs only when the connection has an account.
        for (update in updates) {
            context.ensureActive()
            connection.account?.requireSessionGeneration(connection.generation)
            runtime.emit(mapOf(
                "method" to "session/update",
                "conversationId" to conversationId,
                "agentId" to "na-cloud",
                "sessionId" to sessionId,
                "turnId" to turnId,
                "params" to mapOf("sessionId" to sessionId, "turnId" to turnId, "update" to update)
            ))
        }
    }
}

/**
 * What a Na run's items have shown so far: the text of each message or reasoning item, the last
 * state of each tool item, and the prefix of the tool-call ids (the run's turn).
 */
internal class NaPromptProjection(val toolCallPrefix: String) {
    /**
     * Both maps are keyed by item id: one holds the latest cumulative text, the other the last
     * stored tool item.
     */
    val textSnapshots = LinkedHashMap<String, String>()
    val itemSnapshots = LinkedHashMap<String, Map<String, Any?>>()

    /** The agent's message items, in the order they came. */
    val answerIds = LinkedHashSet<String>()

    /** The answer so far: the text of the agent's message items. */
    fun answerText(): String = answerIds.joinToString("") { textSnapshots[it].orEmpty() }
}

/** Turns a Na run's items into the session/update events of the prompt's turn. */
internal class AgentNotificationProjector(turnId: String) {
    val projection = NaPromptProjection(turnId)

    fun handleEvent(
        context: CoroutineContext,
        connection: NaCloudConnection,
        runtime: NaCloudRuntime,
        conversationId: Long,
        sessionId: String,
        turnId: String,
        event: Map<String, Any?>,
    ) {
        // The id is recorded before projecting, so answerText already covers this message.
        // Repeated ids keep their first position.
        if (event["type"] == "agent_message") event["id"]?.let { projection.answerIds.add(it.toString()) }
        // A new lambda is built per event, but every one shares this projection, so snapshots
        // carry over between events.
        PromptExecutionLambda(projection, context, connection, runtime, conversationId, sessionId, turnId).invoke(event)
    }
}
