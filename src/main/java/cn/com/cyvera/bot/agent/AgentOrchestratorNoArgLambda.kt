/*
 * Holds three zero-argument bodies. Kind 0 sets a shared boolean flag to true, kind 1 builds a
 * LegacyConversationHistory from a repository's context, and any other kind builds a
 * WebAgentRunBridge. target must have the type its kind expects, or the cast throws
 * ClassCastException.
 */
package cn.com.cyvera.bot.agent

import cn.com.cyvera.bot.agent.runtime.AgentRuntimeManager
import cn.com.cyvera.bot.webchat.WebAgentRunBridge
import kotlin.jvm.internal.Ref

// Several no-argument lambdas share this class; kind selects which body runs.
public class AgentOrchestratorNoArgLambda(
    private val kind: Int,
    private val target: Any,
) : Function0<Any> {
    override fun invoke(): Any {
        val receiver = target
        return when (kind) {
            0 -> {
                receiver as Ref.BooleanRef
                receiver.element = true
                Unit
            }
            1 -> {
                receiver as AgentConversationHistoryRepository
                LegacyConversationHistory(receiver.context)
            }
            else -> {
                receiver as WorkspaceScheduledTaskScheduler
                WebAgentRunBridge(receiver.appContext, AgentRuntimeManager.getInstance(receiver.appContext))
            }
        }
    }
}
