package cn.com.cyvera.bot.agent.runtime

import cn.com.cyvera.bot.agent.AgentCallback
import cn.com.cyvera.bot.agent.AgentResult
import cn.com.cyvera.bot.agent.OmniAgentExecutor
import cn.com.cyvera.bot.agent.ToolExecutionResult
import com.agentclientprotocol.agent.AgentSession
import com.agentclientprotocol.common.Event
import com.agentclientprotocol.model.ContentBlock
import com.agentclientprotocol.model.PromptResponse
import com.agentclientprotocol.model.SessionId
import com.agentclientprotocol.model.SessionNotification
import com.agentclientprotocol.model.SessionUpdate
import com.agentclientprotocol.model.StopReason
import com.agentclientprotocol.model.ToolCallContent
import com.agentclientprotocol.model.ToolCallStatus
import com.agentclientprotocol.model.Usage
import com.agentclientprotocol.rpc.AcpJson
import com.agentclientprotocol.rpc.JsonRpcNotification
import com.agentclientprotocol.rpc.MethodName
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * One session of the built-in agent, bound to a conversation: a prompt runs the app's agent
 * (OmniAgentExecutor) one turn at a time, its text, thinking and tool calls streamed as session
 * updates; cancel stops the running turn, which then ends as cancelled.
 */
internal class XiaowanAgentSession(
    override val sessionId: String,
    private val support: XiaowanAgentSupport,
    private val conversationId: Long?,
    private val mcp: XiaowanMcpSession,
) : AgentSession, XiaowanAgentSessionPromptResult {
    val closed = AtomicBoolean(false)
    val promptMutex = Mutex()

    @Volatile
    var activePromptJob: Job? = null
    private val executor = OmniAgentExecutor()

    override suspend fun prompt(content: List<ContentBlock>, _meta: JsonElement?): Flow<Event> = channelFlow {
        val session = this@XiaowanAgentSession
        val coroutine = this
        if (session.closed.get()) {
            throw IllegalStateException("Xiaowan ACP session is closed: " + session.sessionId)
        }
        // Holds the job started for this prompt, so it can be cleared from the session afterwards
        val promptJob = Ref.ObjectRef<Job?>()
        try {
            session.promptMutex.withLock {
                // Closed is checked again after the lock is acquired, because the session may
                // close while this call waits.
                if (session.closed.get()) {
                    throw IllegalStateException("Xiaowan ACP session is closed: " + session.sessionId)
                }
                runXiaowanPromptWorker(
                    coroutine,
                    register = { job -> promptJob.element = job; session.activePromptJob = job },
                    onCancelled = { session.sendCancelled(coroutine) },
                ) { runTurn(coroutine, content, _meta) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Other errors close the producer with the cause, so its consumer sees the failure
            // rather than this call throwing.
            coroutine.close(e)
        } finally {
            // The active job is cleared only if it is still the one this prompt set, so a job set
            // by a later prompt is kept.
            if (session.activePromptJob == promptJob.element) {
                session.activePromptJob = null
            }
        }
    }

    /** One turn of the app's agent on the prompt, its reports sent as session updates, then its response. */
    private suspend fun runTurn(events: ProducerScope<Event>, content: List<ContentBlock>, _meta: JsonElement?) {
        support.ensureSharedProviderBinding?.invoke()
        val meta = (_meta as? JsonObject)?.get(XiaowanAgentSupport.META_KEY) as? JsonObject
        val text = content.filterIsInstance<ContentBlock.Text>().joinToString("\n") { it.text }
        val attachments = content.filterIsInstance<ContentBlock.Image>().map {
            OmniAgentExecutor.PromptAttachment(it.uri, "data:${it.mimeType};base64,${it.data}", null, it.mimeType, true)
        }
        val result = executor.execute(
            support.context,
            conversationId,
            text,
            attachments,
            (meta?.get("userMessageId") as? JsonPrimitive)?.contentOrNull,
            null,
            SessionCallback(events),
            this,
            sessionId,
            support.scheduleToolBridge,
            mcp.module,
        )
        when (result) {
            is AgentResult.Success -> events.send(Event.PromptResponseEvent(PromptResponse(StopReason.END_TURN, usage(result))))
            is AgentResult.Error -> throw IllegalStateException(result.message, result.exception)
        }
    }

    override suspend fun cancel() {
        activePromptJob?.cancel()
    }

    /** The cancelled prompt's response, after the updates it sent. */
    suspend fun sendCancelled(scope: ProducerScope<Event>) {
        val event = Event.PromptResponseEvent(PromptResponse(StopReason.CANCELLED))
        // send suspends while the channel is full.
        scope.send(event)
    }

    fun close() {
        if (closed.compareAndSet(false, true)) {
            activePromptJob?.cancel()
            mcp.connections.forEach { it.close() }
            support.removeSession(sessionId, this)
        }
    }

    /** Sends an update of this session outside a prompt's stream. */
    fun publishUpdate(sessionId: String, update: SessionUpdate) {
        val params = AcpJson.encodeToJsonElement(SessionNotification.serializer(), SessionNotification(SessionId(sessionId), update))
        support.sendNotification(JsonRpcNotification(MethodName("session/update"), params))
    }

    override suspend fun requestPermission(title: String, reason: String, details: String): Boolean =
        support.requestPermission(sessionId, "permission-" + UUID.randomUUID(), title, details.ifBlank { reason })

    private fun usage(result: AgentResult.Success): Usage? {
        val input = result.latestPromptTokens ?: return null
        val output = result.completionTokens ?: 0
        return Usage(
            inputTokens = (input - (result.cachedTokens ?: 0)).coerceAtLeast(0).toLong(),
            outputTokens = output.toLong(),
            totalTokens = (result.totalTokens ?: (input + output)).toLong(),
            cachedReadTokens = result.cachedTokens?.toLong(),
            cachedWriteTokens = result.cacheCreationTokens?.toLong(),
        )
    }

    /** The agent's reports as this session's updates. */
    private class SessionCallback(private val events: ProducerScope<Event>) : AgentCallback {
        private suspend fun update(update: SessionUpdate) = events.send(Event.SessionUpdateEvent(update))

        override suspend fun onChatMessage(message: String, isLoading: Boolean) =
            update(SessionUpdate.AgentMessageChunk(ContentBlock.Text(message)))

        override suspend fun onThinkingUpdate(thinking: String) =
            update(SessionUpdate.AgentThoughtChunk(ContentBlock.Text(thinking)))

        override suspend fun onToolCallStart(toolCallId: String, toolName: String, arguments: JsonObject) =
            update(SessionUpdate.ToolCall(toolCallId, toolName, status = ToolCallStatus.IN_PROGRESS, rawInput = arguments))

        override suspend fun onToolCallComplete(toolCallId: String, toolName: String, result: ToolExecutionResult) {
            val status = if (toolResultSucceeded(result)) ToolCallStatus.COMPLETED else ToolCallStatus.FAILED
            val text = toolResultText(result)
            update(SessionUpdate.ToolCallUpdate(toolCallId, status = status, content = listOf(ToolCallContent.Content(ContentBlock.Text(text)))))
        }
    }
}
