package cn.com.cyvera.bot.manager

import cn.com.cyvera.bot.agent.AgentWorkspaceManager
import cn.com.cyvera.bot.agent.WorkspaceMemoryService
import cn.com.cyvera.bot.agent.WorkspaceScheduledTaskScheduler
import cn.com.cyvera.bot.agent.WorkspaceShortMemoryEntry
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.MethodCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The workspace's scheduled-task and short-memory methods of the main channel. */
internal class WorkspaceTaskCalls(
    private val call: MethodCall,
    private val manager: AssistsCoreManager,
    private val wrapper: MethodResultWrapper
) {
    private fun agentSkillDeleteReply(
        result: MethodResultWrapper,
        id: String,
        deleted: Boolean
    ) {
        // A false result from deleteTask goes back as an error, never as success(false).
        if (!deleted) {
            result.error("DELETE_TASK_FAILED", "删除任务失败: $id", null)
            return
        }
        result.success(true)
    }

    private fun deleteTaskFailure(result: MethodResultWrapper, e: Exception) {
        result.error("DELETE_TASK_FAILED", e.message, null)
    }

    // Scheduler work runs in the caller's context; only the reply switches to the main thread.
    suspend fun deleteAgentSkill() {
        try {
            // A missing or blank taskId becomes an empty string and still reaches deleteTask.
            val taskId = call.argument<String>("taskId")?.trim().orEmpty()

            val deleted = WorkspaceScheduledTaskScheduler(manager.context)
                .deleteTask(taskId)

            withContext(Dispatchers.Main) { agentSkillDeleteReply(wrapper, taskId, deleted) }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { deleteTaskFailure(wrapper, e) }
        }
    }

    private fun memoryDeleteReply(
        result: MethodResultWrapper,
        deletedCount: Int
    ) {
        result.success(deletedCount)
    }

    private fun deleteShortMemoryFailure(result: MethodResultWrapper) {
        // Only the code is sent; the exception message is dropped, unlike the other failure
        // replies.
        result.error("DELETE_SHORT_MEMORY_FAILED", null, null)
    }

    suspend fun deleteShortMemory() {
        try {
            val rawItems = call.argument<List<*>>("items").orEmpty()
            val items = rawItems.map { rawItem ->
                val map = rawItem as Map<*, *>
                WorkspaceShortMemoryEntry(
                    id = map["id"] as? String ?: "",
                    date = map["date"] as? String ?: "",
                    time = map["time"] as? String ?: "",
                    content = map["content"] as? String ?: ""
                )
            }
            val deletedCount = WorkspaceMemoryService(manager.context, AgentWorkspaceManager(manager.context))
                .deleteShortMemoryEntries(items)
            withContext(Dispatchers.Main) { memoryDeleteReply(wrapper, deletedCount) }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { deleteShortMemoryFailure(wrapper) }
        }
    }

    private fun upsertTaskFailure(result: MethodResultWrapper, e: Exception) {
        result.error("UPSERT_TASK_FAILED", e.message, null)
    }

    suspend fun upsertTask() {
        try {
            val payload = manager.run { call.argument<Any>("task").toStringAnyMap() }

            val info = WorkspaceScheduledTaskScheduler(manager.context).upsertTask(payload)

            withContext(Dispatchers.Main) { toolChannelReply(wrapper, info) }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { upsertTaskFailure(wrapper, e) }
        }
    }

    private fun syncTasksFailure(result: MethodResultWrapper, e: Exception) {
        result.error("SYNC_TASKS_FAILED", e.message, null)
    }

    suspend fun syncTasks() {
        try {
            val payload = manager.run {
                (call.argument<Any>("tasks") as? List<*>)
                    ?.map { it.toStringAnyMap() }
                    ?: emptyList()
            }

            val response = WorkspaceScheduledTaskScheduler(manager.context).syncTasks(payload)

            withContext(Dispatchers.Main) { toolChannelReply(wrapper, response) }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { syncTasksFailure(wrapper, e) }
        }
    }
}
