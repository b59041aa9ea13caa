/*
 * Builds a new service object on each call from the held AgentRunService's context, with classId
 * choosing which kind of service.
 */
package cn.com.cyvera.bot.webchat

import cn.com.cyvera.bot.agent.runtime.AgentRuntimeManager

public /* synthetic */ class AgentRunServiceExternalSyntheticLambda0(
    private val socket: AgentRunService,
    private val classId: Int,
) : () -> Any? {
    override fun invoke(): Any? =
        when (classId) {
            0 -> ConversationDomainService(socket.context.applicationContext)
            else -> {
                val socket1 = socket.context
                WebAgentRunBridge(
                    socket1.applicationContext,
                    AgentRuntimeManager.getInstance(socket1),
                )
            }
        }
}
