/*
 * Adapts agent schedule tool calls to the manager's scheduled task scheduler, passing parameter
 * maps through and returning results untyped. Create adds a fresh task id and creation time before
 * upserting; delete wraps its boolean outcome in a reply map.
 */
package cn.com.cyvera.bot.agent.runtime

import cn.com.cyvera.bot.agent.AgentScheduleToolBridge
import cn.com.cyvera.bot.agent.WorkspaceScheduledTaskScheduler

import java.util.UUID

/**
 * Schedule tool bridge for the Xiaowan agent runtime, backed by the manager's WorkspaceScheduledTaskScheduler.
 */
class XiaowanScheduleToolBridge(
    private val manager: AgentRuntimeManager
) : AgentScheduleToolBridge {

    override suspend fun listTasks(): Any? {
        return manager.scheduledTaskScheduler.listTasks()
    }

    override suspend fun createTask(params: Map<String, Any?>): Any? {
        // Keys on the right of + win, so any taskId or createdAt the caller sent is replaced and
        // create never reuses an id.
        return manager.scheduledTaskScheduler.upsertTask(
            params + mapOf("taskId" to UUID.randomUUID().toString(), "createdAt" to System.currentTimeMillis())
        )
    }

    override suspend fun updateTask(params: Map<String, Any?>): Any? {
        return manager.scheduledTaskScheduler.updateTask(params)
    }

    override suspend fun deleteTask(params: Map<String, Any?>): Any? {
        val scheduler: WorkspaceScheduledTaskScheduler = manager.scheduledTaskScheduler
        // Accept either "taskId" or "id" as the key of the task to delete
        val taskId = params["taskId"]?.toString() ?: params["id"]?.toString() ?: ""
        val result = scheduler.deleteTask(taskId)
        // "deleted" and "success" carry the same boolean, and the summary message is chosen by it.
        return mapOf(
            "deleted" to result,
            "success" to result,
            "summary" to if (result) "定时任务已删除" else "未找到要删除的定时任务"
        )
    }
}
