/*
 * Two suspend callables that each return one ConversationMessagePageResult for a conversation,
 * with their arguments fixed at construction and work deferred until invoked. The database variant
 * passes limit, offset and two loaders to AgentContextBudget.load; the service variant normalizes
 * the mode and asks the service's history repository for the page.
 */
package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.database.AgentConversationEntrySlice
import cn.com.cyvera.baselib.database.DatabaseHelper
import cn.com.cyvera.bot.webchat.ConversationDomainService

private class LoadDisplayPageFromDatabaseLambda(
    private val repository: AgentConversationHistoryRepository,
    private val conversationId: Long,
    private val conversationMode: String,
    private val offset: Int,
    private val limit: Int
) : suspend () -> ConversationMessagePageResult {
    /**
     * Both loaders share the DAO taken below: the first pages by mode with the limit and offset it
     * is given, the second reads a given slice without a mode argument.
     */
    override suspend fun invoke(): ConversationMessagePageResult {
        // Throws IllegalStateException before any read if DatabaseHelper has no database yet.
        val database = DatabaseHelper.database
            ?: throw IllegalStateException("Database not initialized")
        val entryDao = database.agentConversationEntryDao()
        // Pages are loaded through the context budget, capped at 1 MiB of content
        return AgentContextBudget.load(
            limit,
            offset,
            { pageLimit: Int, pageOffset: Int ->
                repository.loadThreadEntriesDescSafePagedForMode(
                    conversationId,
                    conversationMode,
                    pageLimit, pageOffset,
                    entryDao
                )
            },
            { slice: AgentConversationEntrySlice ->
                repository.loadThreadEntriesDescSafePaged(conversationId, entryDao, slice)
            },
            1048576
        )
    }
}

internal class LoadDisplayPageLambda(
    private val conversationId: Long,
    private val conversationMode: String,
    private val service: ConversationDomainService,
    private val offset: Int,
    private val limit: Int
) : suspend () -> ConversationMessagePageResult {
    override suspend fun invoke(): ConversationMessagePageResult {
        // The repository gets the normalized mode, not the raw constructor string.
        val normalizedMode = ConversationDomainService.normalizeConversationMode(
            conversationMode
        )
        return service.historyRepository.listConversationMessagesPaged(
            conversationId = conversationId,
            conversationMode = normalizedMode,
            offset = offset,
            limit = limit
        )
    }
}
