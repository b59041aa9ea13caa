/*
 * Suspending list, create, update and delete operations on tasks, taking untyped argument maps and
 * returning untyped results.
 */
package cn.com.cyvera.bot.agent

interface AgentScheduleToolBridge {
    suspend fun listTasks(): Any?
    suspend fun createTask(args: Map<String, Any?>): Any?
    suspend fun updateTask(args: Map<String, Any?>): Any?
    suspend fun deleteTask(args: Map<String, Any?>): Any?
}
