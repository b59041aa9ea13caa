/*
 * Pairs an agent run's user message text with its attachment maps.
 */
package cn.com.cyvera.bot.webchat

internal data class NormalizedAgentRunPayload(
    val userMessage: String,
    val attachments: List<Map<String, Any?>>,
)
