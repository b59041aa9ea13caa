/*
 * Loads a page of conversations from the database and fills the caller's map with the session
 * bindings of those owned by an ACP agent, keyed by conversation id.
 */
package cn.com.cyvera.bot.webchat

import cn.com.cyvera.baselib.database.AgentSessionBinding
import cn.com.cyvera.baselib.database.Conversation
import cn.com.cyvera.baselib.database.DatabaseHelper
import java.util.LinkedHashMap

suspend fun ConversationDomainService.listConversationPayloadsConversations(
    limit: Int,
    offset: Int,
    includeArchived: Boolean,
    archivedOnly: Boolean,
    mode: String?,
    agentBindingByConversationId: LinkedHashMap<Long, AgentSessionBinding>,
): List<Conversation> {
    // A null mode stays null instead of being normalized.
    val normalizedMode = if (mode != null) ConversationDomainService.normalizeConversationMode(mode) else null
    // Throws IllegalStateException if the database is not yet initialized.
    val conversations = (DatabaseHelper.database ?: throw IllegalStateException("Database not initialized"))
        .conversationDao()
        .listConversations(offset, limit, normalizedMode, archivedOnly, includeArchived)
    // Only conversations owned by an ACP agent can have a session binding
    val conversationIds = conversations
        .filter { hasAcpOwner(it.mode) }
        .map { it.id }
    // Skips the binding query entirely when the page has no ACP-owned conversations.
    val bindings = if (conversationIds.isEmpty()) {
        emptyList()
    } else {
        (DatabaseHelper.database ?: throw IllegalStateException("Database not initialized"))
            .agentSessionBindingDao()
            .getByConversationIds(conversationIds)
    }
    // Adds to the map without clearing it, so a binding for an existing id replaces the old entry.
    bindings.forEach { binding ->
        agentBindingByConversationId[binding.conversationId] = binding
    }
    // Returns every loaded conversation, including ones without a binding.
    return conversations
}
