package cn.com.cyvera.bot.webchat

import android.content.Context
import cn.com.cyvera.bot.agent.runtime.NaConversationAccess
import androidx.room.withTransaction
import cn.com.cyvera.baselib.database.AgentSessionBinding
import cn.com.cyvera.baselib.database.AppDatabase
import cn.com.cyvera.baselib.database.Conversation
import cn.com.cyvera.baselib.database.DatabaseHelper
import cn.com.cyvera.bot.agent.AgentConversationHistoryRepository
import cn.com.cyvera.bot.agent.ChatConversationPreferences
import cn.com.cyvera.bot.agent.ConversationUiActions
import cn.com.cyvera.bot.agent.LoadDisplayPageLambda
import cn.com.cyvera.bot.agent.deleteConversationEntries
import cn.com.cyvera.bot.agent.runtime.AcpAgentProfileStore
import cn.com.cyvera.bot.agent.runtime.AgentRuntimeManager

/**
 * A non-blank harnessId wins, then a non-blank providerId; whitespace-only ids count as missing.
 */
fun resolveConversationHarnessOwner(conversationMode: String?, providerId: String?, harnessId: String?): String? {
    val explicitHarnessId = harnessId?.trim().orEmpty().takeIf { it.isNotEmpty() }
    if (explicitHarnessId != null) return explicitHarnessId

    val explicitProviderId = providerId?.trim().orEmpty().takeIf { it.isNotEmpty() }
    if (explicitProviderId != null) return explicitProviderId

    // Case and surrounding spaces are ignored; other or null modes give no owner.
    return when (conversationMode?.trim()?.lowercase()) {
        "normal", "chat_only" -> "xiaowan-acp"
        else -> null
    }
}

/**
 * The conversations as the app's screens and the web chat use them: creating, listing, renaming,
 * archiving and deleting conversations, and their messages through the history repository.
 */
class ConversationDomainService(val context: Context) {
    val historyRepository: AgentConversationHistoryRepository by lazy { AgentConversationHistoryRepository(context) }
    val acpAgentProfileStore: AcpAgentProfileStore by lazy { AcpAgentProfileStore(context) }

    /** Who may read a conversation: a cloud agent's conversations only their owner. */
    val naAccess: NaConversationAccess by lazy { ConversationDomainServiceFactory(this, 2).invoke() as NaConversationAccess }

    private fun database(): AppDatabase = DatabaseHelper.database ?: throw IllegalStateException("Database not initialized")

    /** Conversation ids are positive; 0 stands for a missing or blank id. */
    private fun requireId(conversationId: Long): Long =
        conversationId.also { require(it > 0) { "Invalid conversationId: $it" } }

    private suspend fun requireConversation(conversationId: Long): Conversation =
        database().conversationDao().getById(requireId(conversationId))
            ?: throw IllegalArgumentException("Conversation not found: $conversationId")

    /** A conversation an agent runs: agent modes, and the modes the built-in agent owns. */
    fun hasAcpOwner(mode: String?): Boolean =
        normalizeConversationMode(mode) == "agent" || resolveConversationHarnessOwner(mode, null, null) != null

    /**
     * Creates a conversation and returns it as a payload; type is its mode. Which agent runs it
     * (agentId) is kept by the ACP agent profiles, not in this table.
     */
    suspend fun createConversation(
        title: String?,
        type: String?,
        summary: String? = null,
        workspaceConversationId: Long? = null,
        workspaceConversationSessionId: String? = null,
        scheduledTaskId: String? = null,
        agentId: String? = null,
    ): Map<String, Any?> {
        val now = System.currentTimeMillis()
        val conversation = Conversation(
            title = title,
            mode = normalizeConversationMode(type),
            parentConversationId = workspaceConversationId,
            parentConversationMode = workspaceConversationSessionId,
            scheduledTaskId = scheduledTaskId,
            summary = summary,
            createdAt = now,
            updatedAt = now,
        )
        val id = database().conversationDao().insert(conversation)
        agentId?.let { acpAgentProfileStore.recordConversation(id, it, null) }
        return toPayload(conversation.copy(id = id), null)
    }

    /** One page of conversations as payloads, each with its thread binding when withBindings. */
    suspend fun listConversationPayloads(
        includeArchived: Boolean,
        archivedOnly: Boolean,
        offset: Int,
        limit: Int,
        mode: String?,
        withBindings: Boolean,
    ): List<Map<String, Any?>> {
        val bindings = LinkedHashMap<Long, AgentSessionBinding>()
        return listConversationPayloadsConversations(limit, offset, includeArchived, archivedOnly, mode, bindings)
            .map { toPayload(it, if (withBindings) bindings[it.id] else null) }
    }

    /**
     * The user messages created in [start, end) as activity; those of a cloud agent's thread (its id
     * starts "na:") count as isNa.
     */
    suspend fun listConversationActivity(start: Long, end: Long): List<VisibleConversationActivity> =
        database().conversationDao().listConversationActivity(start, end)
            .map { VisibleConversationActivity(it.createdAt, it.threadId?.startsWith("na:") == true) }

    suspend fun getConversationPayload(conversationId: Long): Map<String, Any?>? =
        database().conversationDao().getById(conversationId)?.let {
            toPayload(it, database().agentSessionBindingDao().getByConversationId(conversationId))
        }

    suspend fun listConversationMessages(conversationId: Long, mode: String?, finalizeInterruptedEntries: Boolean) =
        listConversationMessagesBody(requireId(conversationId), normalizeConversationMode(mode), finalizeInterruptedEntries)

    /** {messages, hasMore, nextOffset}; nextOffset counts stored entries. */
    suspend fun listConversationMessagesPaged(conversationId: Long, mode: String?, limit: Int, offset: Int): Map<String, Any?> {
        val page = LoadDisplayPageLambda(requireId(conversationId), mode.orEmpty(), this, offset, limit).invoke() as AgentConversationHistoryRepository.MessagePage
        return mapOf("messages" to page.messages, "hasMore" to page.hasMore, "nextOffset" to page.nextOffset)
    }

    suspend fun replaceConversationMessages(
        conversationId: Long,
        mode: String?,
        messages: List<Map<String, Any?>>,
        allowHistoryRemoval: Boolean,
        removedMessageIds: List<String>?,
    ) = historyRepository.replaceThreadMessagesFromUiSnapshot(
        requireConversation(conversationId).id, normalizeConversationMode(mode), messages, allowHistoryRemoval, removedMessageIds,
    )

    suspend fun clearConversationMessages(conversationId: Long, mode: String?) =
        historyRepository.clearConversationMessages(requireId(conversationId), normalizeConversationMode(mode))

    suspend fun updateConversationTitle(conversationId: Long, title: String?) {
        database().conversationDao().update(requireConversation(conversationId).copy(title = title))
    }

    suspend fun setConversationArchived(conversationId: Long, archived: Boolean) {
        database().conversationDao().update(requireConversation(conversationId).copy(isArchived = archived))
    }

    /** Marks the conversation done (status 1), as a scheduled task's run ends. */
    suspend fun completeConversation(conversationId: Long) {
        database().conversationDao().update(requireConversation(conversationId).copy(status = 1))
    }

    /** Deletes the conversation with its entries, legacy messages, thread binding and token usage. */
    suspend fun deleteConversation(conversationId: Long) {
        val conversation = requireConversation(conversationId)
        val database = database()
        database.withTransaction {
            deleteConversationEntries(conversationId)
            historyRepository.legacyHistory.clear(conversationId, listOf(normalizeConversationMode(conversation.mode))) {}
            database.agentSessionBindingDao().deleteByConversationId(conversationId)
            database.conversationDao().deleteById(conversationId)
        }
        ChatConversationPreferences(context).clearReferences(conversationId, null)
    }

    /**
     * The list's actions (archive, unarchive, rename, delete) through ConversationUiActions; its
     * remote ACP session calls go to the agent runtime.
     */
    suspend fun manageFromUi(action: String, conversationId: Long, mode: String?, title: String?): Boolean =
        ConversationUiActions(
            ChatConversationPreferences(context),
            { method, params -> AgentRuntimeManager.getInstance(context).handleMethod(method, params as Map<String, Any?>) },
            ::getConversationPayload,
            { id, archived -> manageFromUi(id, archived) },
            ::deleteConversation,
            { id, name -> manageFromUiTitleUpdate(id, name) },
        ).execute(action, conversationId, mode, title)

    private fun toPayload(conversation: Conversation, binding: AgentSessionBinding?): Map<String, Any?> = linkedMapOf(
        "id" to conversation.id,
        "title" to conversation.title,
        "mode" to conversation.mode,
        "isArchived" to conversation.isArchived,
        "isPinned" to conversation.isPinned,
        "parentConversationId" to conversation.parentConversationId,
        "parentConversationMode" to conversation.parentConversationMode,
        "scheduledTaskId" to conversation.scheduledTaskId,
        "summary" to conversation.summary,
        "status" to conversation.status,
        "lastMessage" to conversation.lastMessage,
        "messageCount" to conversation.messageCount,
        "latestPromptTokens" to conversation.latestPromptTokens,
        "promptTokenThreshold" to conversation.promptTokenThreshold,
        "createdAt" to conversation.createdAt,
        "updatedAt" to conversation.updatedAt,
        "threadId" to binding?.threadId,
    )

    companion object {
        /** Blank and the agent modes (normal, codex, acp, coding) are "agent"; others as given, lowercase. */
        fun normalizeConversationMode(mode: String?): String = when (val normalized = mode?.trim()?.lowercase().orEmpty()) {
            "", "normal", "codex", "acp", "coding" -> "agent"
            else -> normalized
        }
    }
}
