package cn.com.cyvera.bot.webchat

import android.content.Context
import android.util.Log
import cn.com.cyvera.bot.agent.runtime.AgentRuntimeManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The web chat's agent runs: a user message of a conversation runs as one turn of the built-in
 * agent (WebAgentRunBridge) in the background, as a task the web chat can cancel. The runtime's
 * events reach the web chat's event stream while it runs.
 */
class AgentRunService(val context: Context) {
    private val conversationService by lazy { AgentRunServiceExternalSyntheticLambda0(this, 0)() as ConversationDomainService }
    private val bridge by lazy { AgentRunServiceExternalSyntheticLambda0(this, 1)() as WebAgentRunBridge }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
        Log.w("AgentRunService", "Agent run failed", e)
    })
    private val tasks = ConcurrentHashMap<String, Pair<Long, Job>>()

    init {
        // One listener for the server's lifetime: a restarted server's service replaces it.
        AgentRuntimeManager.getInstance(context).supplementalEventListeners[AgentRunService::class] = { event ->
            FlutterChatSyncBridge.publish(event["method"]?.toString() ?: "agent/event", event)
        }
    }

    /**
     * Starts a run {message, attachments, mode} in the conversation and answers its task at once;
     * the mode falls back to the conversation's. When the turn ends, the conversation's messages
     * go out as a "messages_replaced" event.
     */
    suspend fun startRun(conversationId: Long, body: Map<String, Any?>): Map<String, Any?> {
        val conversation = conversationService.getConversationPayload(conversationId)
            ?: throw IllegalArgumentException("Conversation not found: $conversationId")
        val message = body["message"]?.toString()?.trim().orEmpty()
        require(message.isNotEmpty()) { "message is required" }
        val attachments = (body["attachments"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
            .map { item -> item.entries.associate { it.key.toString() to it.value } }
        val mode = AgentRunServiceKt.resolveWebConversationMode(body["mode"]?.toString(), conversation["mode"]?.toString())
        require(AgentRunServiceKt.resolveWebConversationRunKind(mode) != WebConversationRunKind.OMNIAI) { "Unsupported mode: $mode" }
        val taskId = UUID.randomUUID().toString()
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                bridge.run(conversationId, NormalizedAgentRunPayload(message, attachments))
                FlutterChatSyncBridge.publish("messages_replaced", conversationService.publishMessagesReplacedPairs(conversationId, mode))
            } finally {
                tasks.remove(taskId)
            }
        }
        tasks[taskId] = conversationId to job
        job.start()
        return linkedMapOf("taskId" to taskId, "conversationId" to conversationId, "mode" to mode, "status" to "running")
    }

    /** Cancels a running task's turn: {taskId, cancelled}; an unknown or ended task is not cancelled. */
    suspend fun cancelTask(taskId: String?): Map<String, Any?> {
        val (conversationId, _) = taskId?.let { tasks[it] } ?: return mapOf("taskId" to taskId, "cancelled" to false)
        val result = AgentRuntimeManager.getInstance(context).handleMethod("session/cancel", mapOf("conversationId" to conversationId))
        return mapOf("taskId" to taskId, "cancelled" to ((result as? Map<*, *>)?.get("cancelled") == true))
    }
}
