/*
 * Creates one of two services on demand by classId: 0 builds the conversation service from the
 * manager's context, any other id builds statistics over the manager's conversation service.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.bot.statistics.UsageStatisticsService
import cn.com.cyvera.bot.webchat.ConversationDomainService

class AssistsCoreManagerServiceFactory(
    private val manager: AssistsCoreManager,
    private val classId: Int
) : () -> Any {
    override fun invoke(): Any = when (classId) {
        0 -> ConversationDomainService(manager.context)
        else -> UsageStatisticsService(manager.conversationDomainService)
    }
}
