/*
 * Imports legacy message maps into the history repository. It writes only the messages whose id
 * has no stored entry yet.
 */
package cn.com.cyvera.bot.agent

internal suspend fun importLegacyMessages(
    repository: AgentConversationHistoryRepository,
    messages: List<Map<String, Any?>>,
    conversationId: Long,
    conversationMode: String,
) {
    // getValue throws NoSuchElementException for a map without an "id" key. The id is stringified,
    // so a Long 7 is looked up as entry "7".
    val missingMessages = messages.filter { message ->
        repository.loadThreadEntryByIdSafe(
            conversationId = conversationId,
            conversationMode = conversationMode,
            entryId = "${message.getValue("id")}",
        ) == null
    }
    // Skips the write when nothing is missing. No existing ids are passed for removal.
    if (missingMessages.isNotEmpty()) {
        repository.replaceStoredThreadMessages(
            conversationId = conversationId,
            conversationMode = conversationMode,
            messages = missingMessages,
            removedMessageIds = emptyList(),
        )
    }
}
