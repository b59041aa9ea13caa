package cn.com.cyvera.bot.agent

/** How stored history messages are shown, and which display messages are not stored back. */
object AgentHistoryDisplayProjection {
    /**
     * A message whose payload was left in a file for display (it carries fullPayloadPath). Such a
     * message is a stand-in for the stored entry and is never written over it.
     */
    fun isOffloadedMessage(message: Map<String, Any?>): Boolean =
        !message["fullPayloadPath"]?.toString().isNullOrBlank()

    /**
     * The message as the chat list shows it, or null when it has nothing to show: no id, or
     * neither text nor a card. Agent tool cards are shown only in agent conversations.
     */
    fun normalize(message: Map<String, Any?>, agentConversation: Boolean): Map<String, Any?>? {
        if (message["id"]?.toString().isNullOrBlank()) return null
        val content = AgentConversationHistorySupport.toStringAnyMap(message["content"])
        val cardData = AgentConversationHistorySupport.toStringAnyMap(content["cardData"])
        if (content["text"]?.toString().isNullOrEmpty() && cardData.isEmpty()) return null
        if (!agentConversation && cardData["type"] == "agent_tool_summary") return null
        return message
    }
}
