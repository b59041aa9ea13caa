/*
 * Rename callback for manageFromUi; it throws when the conversation id is invalid or missing.
 */
package cn.com.cyvera.bot.webchat

internal suspend fun ConversationDomainService.manageFromUiTitleUpdate(id: Long,title: String?) {
        updateConversationTitle(id, title)
    }
