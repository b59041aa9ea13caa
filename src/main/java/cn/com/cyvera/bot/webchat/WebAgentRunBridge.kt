package cn.com.cyvera.bot.webchat

import android.content.Context
import cn.com.cyvera.bot.agent.runtime.AgentRuntimeManager

/**
 * The web chat's way into the agent: a user message of a conversation (with its images) runs as
 * one prompt turn of the built-in agent through the agent runtime, whose events the web chat reads.
 */
class WebAgentRunBridge(
    private val appContext: Context,
    private val manager: AgentRuntimeManager,
) {
    internal suspend fun run(conversationId: Long, payload: NormalizedAgentRunPayload): Any? {
        val images = payload.attachments.mapNotNull { attachment ->
            val dataUrl = attachment["dataUrl"]?.toString()?.takeIf { attachment["isImage"] == true } ?: return@mapNotNull null
            val mimeType = dataUrl.substringAfter("data:").substringBefore(";")
            mapOf("type" to "image", "mimeType" to mimeType, "data" to dataUrl.substringAfter("base64,"))
        }
        val prompt = listOf(mapOf("type" to "text", "text" to payload.userMessage)) + images
        return manager.handleMethod(
            "session/prompt",
            mapOf("agentId" to "xiaowan-acp", "conversationId" to conversationId, "prompt" to prompt),
        )
    }
}
