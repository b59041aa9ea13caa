/*
 * Lists a conversation's messages from the history repository, normalizing the mode string first
 * and passing the interruption flag through.
 */
package cn.com.cyvera.bot.webchat

suspend fun ConversationDomainService.listConversationMessagesBody(
    conversationId: Long,
    conversationMode: String,
    finalizeInterruptedEntries: Boolean,
) = historyRepository.listConversationMessages(
    conversationId,
    ConversationDomainService.normalizeConversationMode(conversationMode),
    finalizeInterruptedEntries
)
