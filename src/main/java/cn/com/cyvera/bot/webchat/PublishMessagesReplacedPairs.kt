/*
 * Builds a payload with a conversation's id, its mode and its whole message list.
 */
package cn.com.cyvera.bot.webchat

internal suspend fun ConversationDomainService.publishMessagesReplacedPairs(conversationId: Long,conversationMode: String,): Map<String, Any?> {
        // The mode is returned as the caller gave it, but messages are read under the normalized
        // mode, so "normal" reads "agent" history.
        return mapOf(
            "conversationId" to conversationId,
            "mode" to conversationMode,
            "messages" to historyRepository.listConversationMessages(
                conversationId,
                ConversationDomainService.normalizeConversationMode(conversationMode),
                true,
            ),
        )
    }
