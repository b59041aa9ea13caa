/*
 * Archives or unarchives a conversation from the UI through setConversationArchived.
 */
package cn.com.cyvera.bot.webchat

suspend fun ConversationDomainService.manageFromUi(conversationId: Long, archived: Boolean) {
    setConversationArchived(conversationId, archived)
}
