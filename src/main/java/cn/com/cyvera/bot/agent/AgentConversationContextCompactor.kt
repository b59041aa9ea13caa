package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.database.DatabaseHelper
import cn.com.cyvera.baselib.llm.ChatCompletionMessage
import cn.com.cyvera.baselib.llm.ChatCompletionRequest
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonPrimitive

/**
 * The conversation's context for a turn: its stored summary (the compaction checkpoint) in place of
 * the messages up to the checkpoint's cutoff, then the later messages. When the whole request would
 * pass the conversation's prompt-token threshold, the older part is summarised by the compactor
 * scene's model, the checkpoint committed (unless it moved meanwhile) and the context rebuilt
 * around the new summary (AgentContextBudget).
 */
class AgentConversationContextCompactor(
    private val repository: AgentConversationHistoryRepository,
    private val modelOverride: AgentModelOverride?,
    private val userId: String,
    private val conversationId: String,
    private val memory: () -> WorkspaceMemoryService,
) {
    /** The messages of the turn: the system prompt, the (compacted) history and the user's message. */
    suspend fun messages(
        system: List<ChatCompletionMessage>,
        userMessage: ChatCompletionMessage,
        excludedMessageId: String?,
        callback: AgentCallback,
    ): List<ChatCompletionMessage> {
        val id = conversationId.toLong()
        val database = DatabaseHelper.database ?: return system + userMessage
        val conversation = database.conversationDao().getById(id)
        val dbIds = database.agentConversationEntryDao().getEntries(id, MODE).associate { it.entryId to it.id }
        val cutoff = conversation?.contextSummaryCutoffEntryDbId
        val summary = conversation?.contextSummary?.takeIf { it.isNotBlank() && cutoff != null }
        // The stored text messages after the checkpoint, with their database ids, oldest first.
        val stored = repository.listConversationMessages(id, MODE, true).mapNotNull { message ->
            val text = (message["content"] as? Map<*, *>)?.get("text")?.toString()
            val dbId = dbIds[message["id"]?.toString()]
            if (message["id"] == excludedMessageId || text.isNullOrBlank() || (summary != null && (dbId ?: Long.MAX_VALUE) <= cutoff!!)) return@mapNotNull null
            dbId to ChatCompletionMessage(if ((message["user"] as? Number)?.toInt() == 1) "user" else "assistant", JsonPrimitive(text))
        }
        val head = system + listOfNotNull(summary?.let(AgentConversationHistorySupport::buildContextSummaryAssistantMessage))
        val messages = head + stored.map { it.second } + userMessage
        val threshold = conversation?.promptTokenThreshold ?: 0
        val tokens = AgentContextBudget.estimate(history = messages)
        if (threshold <= 0 || tokens <= threshold) return messages
        // Keep about half the budget of recent turns; the cut never separates a tool call from its result.
        val cut = AgentContextBudget.cutPoint(threshold / 2, messages) ?: return messages
        val compacted = stored.take((cut - head.size).coerceIn(0, stored.size))
        val cutoffDbId = compacted.lastOrNull()?.first ?: return messages
        callback.onContextCompactionStateChanged(true, tokens, threshold)
        val newSummary = summarize(messages.subList(system.size, cut))
        coroutineScope {
            UpdateContextSummaryLambda(id, newSummary, System.currentTimeMillis(), cutoffDbId, conversation!!.contextSummaryUpdatedAt).invoke(this)
        }
        val rebuilt = AgentContextBudget.rebuild(cut, newSummary, messages)
        callback.onContextCompactionStateChanged(false, AgentContextBudget.estimate(history = rebuilt), threshold)
        return rebuilt
    }

    /** One summary of the messages (an earlier summary among them included), by the compactor scene's model. */
    private suspend fun summarize(messages: List<ChatCompletionMessage>): String = coroutineScope {
        val transcript = messages.joinToString("\n") { message ->
            "${message.role}: " + ((message.content as? JsonPrimitive)?.content ?: message.content.toString())
        }
        val request = ChatCompletionRequest(
            model = COMPACTOR_SCENE,
            messages = listOf(
                ChatCompletionMessage("system", JsonPrimitive(
                    "Summarise the conversation below for its own continuation: the user's goals, decisions, facts, " +
                        "open tasks and the results of tools, concisely, in the conversation's language. Reply with the summary only.",
                )),
                ChatCompletionMessage("user", JsonPrimitive(transcript)),
            ),
            stream = true,
        )
        HttpAgentLlmClient(this, modelOverride).streamTurn(request).content.trim().ifEmpty { transcript.takeLast(2_000) }
    }

    companion object {
        private const val MODE = "agent"

        /** The compaction model's scene (it inherits the dispatch scene's model unless bound). */
        const val COMPACTOR_SCENE = "scene.compactor.context.chat"
    }
}
