/*
 * Creates a "subagent" conversation for a stored scheduled task, linked to an optional parent
 * conversation and session, and returns the new conversation's numeric id.
 */
package cn.com.cyvera.bot.agent

import cn.com.cyvera.bot.webchat.ConversationDomainService

/**
 * Creates a conversation for a scheduled task run and returns its id.
 */
class ConversationCreator(
    private val scheduler: WorkspaceScheduledTaskScheduler,
    private val task: WorkspaceScheduledTaskScheduler.StoredTask,
    private val parentConversationId: Long?,
    private val parentSessionId: String?,
) {
    suspend fun create(): Long {
        // Throws if the scheduler has no appContext.
        val conversationService = ConversationDomainService(scheduler.appContext!!)
        val title = task.title.ifBlank { "SubAgent 定时任务" }
        val conversation = conversationService.createConversation(
            title = title,
            type = "subagent",
            workspaceConversationId = parentConversationId?.takeIf { it > 0L },
            workspaceConversationSessionId = parentSessionId,
            scheduledTaskId = task.taskId,
            agentId = "xiaowan-acp",
        )
        // A result that is not a Map throws ClassCastException; a missing or non-numeric id fails
        // requireNotNull.
        return requireNotNull(((conversation as Map<*, *>)["id"] as? Number)?.toLong())
    }
}
