/*
 * Builds a new object from the service's context on each call, choosing one of three types by
 * classId, so callers can use the factory as a plain function.
 */
package cn.com.cyvera.bot.webchat

import cn.com.cyvera.bot.agent.AgentConversationHistoryRepository
import cn.com.cyvera.bot.agent.runtime.AcpAgentProfileStore
import cn.com.cyvera.bot.agent.runtime.NaConversationAccess

class ConversationDomainServiceFactory(
    private val service: ConversationDomainService,
    private val classId: Int,
) : () -> Any {
    override fun invoke(): Any {
        // 0 gives the history repository, 1 the profile store, and any other value, negatives
        // included, falls through to NaConversationAccess.
        return when (classId) {
            0 -> AgentConversationHistoryRepository(service.context)
            1 -> AcpAgentProfileStore(service.context)
            else -> NaConversationAccess(service.context)
        }
    }
}
